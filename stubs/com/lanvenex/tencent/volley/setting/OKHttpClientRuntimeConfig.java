// Stand-in for the app's OkHttp settings: holds the factory that the app's OkHttp clients take
// their interceptor from; null means none.
package com.lanvenex.tencent.volley.setting;

public class OKHttpClientRuntimeConfig {
    private static volatile InterceptorFactory sInterceptorFactory;

    public static void setInterceptorFactory(InterceptorFactory factory) {
        sInterceptorFactory = factory;
    }

    public static InterceptorFactory getInterceptorFactory() {
        return sInterceptorFactory;
    }
}
