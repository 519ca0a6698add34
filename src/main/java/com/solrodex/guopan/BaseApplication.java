/*
 * Sets up process-wide services once, when the application process starts and before any activity
 * runs. onCreate first starts the QbSdk web core, then initialises the x helper. It then builds
 * the shared WebView resource cache and finally starts the SessionManager singleton. MainActivity
 * later routes page requests through the cache set up here, so it must be ready before any page
 * loads.
 */
package com.solrodex.guopan;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.veltevio.session.SessionManager;

import java.io.File;

import org.xutils.x;

import ren.yale.android.cachewebviewlib.ResourceInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The core initialises asynchronously and reports back through the callback built in
        // initTBS, so onCreate carries on without waiting for it.
        initTBS();
        x.Ext.init(this);
        x.Ext.setDebug(false); // 是否输出debug日志

        //Webview缓存
        initWebView();

        // Passing the Application lets SessionManager register its activity lifecycle tracker
        // directly. It is started last, after the web stack is configured.
        SessionManager.getInstance().start(this);
    }





    /**
     * Builds the single interceptor that MainActivity.shouldInterceptRequest and login later use.
     * Files with the added extensions are stored under the app cache directory, capped at 300 *
     * 1024 * 1024 = 314,572,800 bytes, with 30-second connect and read timeouts.
     */
    private void initWebView() {
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        builder.setDebug(false);

        CacheExtensionConfig config = new CacheExtensionConfig();
        config.addExtension("json");
        config.addExtension("mp3");
        config.addExtension("zzp");
        config.addExtension("bin");

        builder.setCacheExtensionConfig(config);
        builder.setCachePath(new File(getCacheDir(), "CacheWebViewCache"))
                .setCacheSize(300 * 1024 * 1024)
                .setConnectTimeoutSecond(30)
                .setReadTimeoutSecond(30);

        // Returning true for every URL lets the interceptor consider all requests. Which responses
        // are cached is then left to the extension config and the library.
        builder.setResourceInterceptor(new ResourceInterceptor() {
            @Override
            public boolean interceptor(String url) {
                return true;
            }
        });

        // This must run before any call to
        // WebViewCacheInterceptorInst.getInstance().interceptRequest or loadUrl.
        WebViewCacheInterceptorInst.getInstance().init(builder);
    }



    private void initTBS() {
        // Allows the core to be fetched over mobile data, not only over Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                //tbs内核初始化完成回调
                Log.d("app", " onViewInitFinished is " + isX5Core);
            }
        };
        //x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);

    }

    public void onViewInitFinished(boolean isX5Core) {
        Log.d("app", " onViewInitFinished is " + isX5Core);
    }
}
