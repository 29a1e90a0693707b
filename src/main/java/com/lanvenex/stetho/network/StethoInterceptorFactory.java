package com.lanvenex.stetho.network;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.lanvenex.tencent.volley.setting.InterceptorFactory;

import okhttp3.Interceptor;

/**
 * Gives the app's OkHttp clients Stetho's interceptor, so their traffic shows in the inspector.
 */
public class StethoInterceptorFactory implements InterceptorFactory {
    @Override
    public Interceptor createInterceptor() {
        return new StethoInterceptor();
    }
}
