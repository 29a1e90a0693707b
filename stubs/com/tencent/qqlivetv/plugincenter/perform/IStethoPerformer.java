// Stand-in for the app's plug-in centre API, which the app hands in at run time.
package com.tencent.qqlivetv.plugincenter.perform;

import android.content.Context;

import com.tencent.qqlivetv.plugincenter.plugins.stetho.IDumperPlugin;
import com.tencent.qqlivetv.plugincenter.proxy.IStethoProxy;

import java.util.List;

public interface IStethoPerformer {
    void initialize(Context context, IStethoProxy stethoProxy, List<IDumperPlugin> iDumperPlugins);

    void enableStethoNetworkIntercept();

    void disableStethoNetworkIntercept();
}
