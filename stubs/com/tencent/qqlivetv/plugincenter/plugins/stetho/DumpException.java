// Stand-in for the app's plug-in centre API: the error a dumpapp command fails with.
package com.tencent.qqlivetv.plugincenter.plugins.stetho;

public class DumpException extends Exception {
    public DumpException(String message) {
        super(message);
    }
}
