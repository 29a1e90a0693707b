// Stand-in for the app's plug-in centre API: the app's side that the plug-in calls back.
package com.tencent.qqlivetv.plugincenter.proxy;

import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IStethoDumperDataProvider;

public interface IStethoProxy {
    IStethoDumperDataProvider getCurrentTopDataProvider() throws DumpException;

    void killApp(String reason);
}
