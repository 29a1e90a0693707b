// Stand-in for the app's plug-in centre API: a dumpapp plugin as the app sees it.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

public interface IDumperPlugin {
    String getName();

    void dump(DumperContext dumperContext) throws DumpException;
}
