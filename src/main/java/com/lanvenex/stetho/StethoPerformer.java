/*
 * Connects the Stetho debugging library to the host's plugin center. `initialize` stores the
 * context and proxy, then builds the dumpapp plugin set from five built-in plugins plus any
 * caller-supplied `IDumperPlugin`s, each wrapped in an adapter. It then starts Stetho with dumpapp
 * and the WebKit inspector. The static `getData`, `setData` and `killApp` go through the proxy
 * stored by `initialize`, so they need it to have run first; before that they throw
 * `DumpException` or log a warning. Network interception is switched by installing or clearing an
 * interceptor factory in the OkHttp runtime config.
 */
package com.lanvenex.stetho;

import android.content.Context;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;
import com.lanvenex.stetho.network.StethoInterceptorFactory;
import com.lanvenex.stetho.plugins.DataDumperPlugin;
import com.lanvenex.stetho.plugins.DatabaseDumperPlugin;
import com.lanvenex.stetho.plugins.DiskSpaceDumperPlugin;
import com.lanvenex.stetho.plugins.FilesPlusDumperPlugin;
import com.lanvenex.stetho.plugins.MmkvDumperPlugin;
import com.lanvenex.tencent.volley.setting.OKHttpClientRuntimeConfig;
import com.lanvenex.utils.log.TVCommonLog;
import com.tencent.qqlivetv.plugincenter.perform.IStethoPerformer;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.DumpException;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IDumperPlugin;
import com.tencent.qqlivetv.plugincenter.plugins.stetho.IStethoDumperDataProvider;
import com.tencent.qqlivetv.plugincenter.proxy.IStethoProxy;

import java.util.List;

import org.json.JSONObject;

/**
 * Entry of stetho lib.
 */
public class StethoPerformer implements IStethoPerformer {
    private static final String TAG = "StethoPerformer";
    static final String GET_DUMPER_DATA_PROVIDER_ERROR = "StethoProxy is null, please ensure initialize() has been called currently.";
    /**
     * Static so the static `getData`, `setData` and `killApp` can reach it. It is assigned only in
     * `initialize` and is null until then.
     */
    private static IStethoProxy sStethoProxy;
    private Context mContext;

    @Override
    public void initialize(Context context, IStethoProxy stethoProxy, List<IDumperPlugin> iDumperPlugins) {
        mContext = context;
        sStethoProxy = stethoProxy;
        Stetho.DefaultDumperPluginsBuilder builder = new Stetho.DefaultDumperPluginsBuilder(mContext)
                .provide(convertIDumperPlugin(new MmkvDumperPlugin()))
                .provide(convertIDumperPlugin(new FilesPlusDumperPlugin(mContext)))
                .provide(convertIDumperPlugin(new DatabaseDumperPlugin(mContext)))
                .provide(convertIDumperPlugin(new DataDumperPlugin()))
                .provide(convertIDumperPlugin(new DiskSpaceDumperPlugin(mContext)));

        // A null list is accepted. Null entries are skipped because `convertIDumperPlugin` returns
        // null for them.
        if (iDumperPlugins != null) {
            for (IDumperPlugin iDumperPlugin : iDumperPlugins) {
                DumperPlugin dumperPlugin = convertIDumperPlugin(iDumperPlugin);
                if (dumperPlugin != null) {
                    builder.provide(dumperPlugin);
                }
            }
        }

        // The providers are lambdas, so the plugin list and inspector modules are built when
        // Stetho calls them, not at this point.
        Stetho.initialize(
                Stetho.newInitializerBuilder(context)
                        .enableDumpapp(() -> builder.finish())
                        .enableWebKitInspector(() -> new Stetho.DefaultInspectorModulesBuilder(mContext).finish())
                        .build());

        TVCommonLog.d(TAG, "Stetho initialized successfully.");
    }

    @Override
    public void enableStethoNetworkIntercept() {
        OKHttpClientRuntimeConfig.setInterceptorFactory(new StethoInterceptorFactory());
    }

    @Override
    public void disableStethoNetworkIntercept() {
        // Passing null removes the Stetho factory installed by `enableStethoNetworkIntercept`.
        OKHttpClientRuntimeConfig.setInterceptorFactory(null);
    }

    public static JSONObject getData(List<String> path) throws DumpException {
        try {
            return getDumperDataProvider().getData(path);
        } catch (DumpException e) {
            // Rethrows with only the message kept; the original exception is not attached as a
            // cause.
            throw new DumpException(e.getMessage());
        }
    }

    public static void setData(String value, List<String> path) throws DumpException {
        try {
            getDumperDataProvider().setData(value, path);
        } catch (DumpException e) {
            throw new DumpException(e.getMessage());
        }
    }

    private static IStethoDumperDataProvider getDumperDataProvider() throws DumpException {
        // Reads the static field once, so the null check and the call below use the same
        // reference.
        IStethoProxy stethoProxy = sStethoProxy;
        if (stethoProxy == null) {
            throw new DumpException(GET_DUMPER_DATA_PROVIDER_ERROR);
        }

        try {
            // Any `DumpException` from the proxy is rethrown as a new one with the same message,
            // as in `getData` and `setData`.
            return stethoProxy.getCurrentTopDataProvider();
        } catch (DumpException e) {
            throw new DumpException(e.getMessage());
        }
    }

    public static void killApp(String reason) {
        IStethoProxy stethoProxy = sStethoProxy;
        if (stethoProxy != null) {
            stethoProxy.killApp(reason);
        } else {
            TVCommonLog.w(TAG, "killApp: StethoProxy is null, cannot kill app.");
        }
    }

    /**
     * Returns null for null input, so callers must check the result, as the loop in `initialize`
     * does.
     */
    private DumperPlugin convertIDumperPlugin(IDumperPlugin iDumperPlugin) {
        if (iDumperPlugin == null) {
            return null;
        }
        return new DumperPluginAdapter(iDumperPlugin);
    }

    private static class DumperPluginAdapter implements DumperPlugin {
        private final IDumperPlugin mPlugin;

        public DumperPluginAdapter(IDumperPlugin iDumperPlugin) {
            mPlugin = iDumperPlugin;
        }

        @Override
        public String getName() {
            return mPlugin.getName();
        }

        @Override
        public void dump(DumperContext dumpContext) throws com.facebook.stetho.dumpapp.DumpException {
            // Converts Stetho's context into the plugin center's own `DumperContext` by passing
            // along stdin, stdout and the argument list. The plugin then writes its output
            // straight to Stetho's stdout stream.
            try {
                com.tencent.qqlivetv.plugincenter.plugins.stetho.DumperContext dc = new com.tencent.qqlivetv.plugincenter.plugins.stetho.DumperContext(dumpContext.getStdin()
                        , dumpContext.getStdout()
                        , dumpContext.getArgsAsList());

                mPlugin.dump(dc);
            } catch (DumpException e) {
                throw new com.facebook.stetho.dumpapp.DumpException(e.getMessage());
            }
        }
    }
}
