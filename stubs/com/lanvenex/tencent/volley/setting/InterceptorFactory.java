// Stand-in for the app's network settings: makes the interceptor that the app's OkHttp clients add.
package com.lanvenex.tencent.volley.setting;

import okhttp3.Interceptor;

public interface InterceptorFactory {
    Interceptor createInterceptor();
}
