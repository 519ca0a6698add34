/*
 * Hosts an H5 game in an X5WebView and bridges it to the IGPApi SDK. initSdk prepares the WebView
 * and then obtains the API asynchronously. A successful SDK init triggers SDK login, and the uid
 * and token from that login are sent to loginUrl. The server's data field then becomes mHomeUrl,
 * which is loaded into the WebView. mHomeUrl is the shared state that gates everything else: it
 * stays empty until that login succeeds, so isHomeHost rejects every URI until then. Pages on the
 * home host call back through the androidObject bridge to pay and to report role events, and the
 * back key goes through the SDK exit flow.
 */
package com.solrodex.guopan;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltevio.sdk.access.Callback;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPExitResult;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUploadPlayerInfoResult;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPSDKInnerEventObserver;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.solrodex.guopan.utils.BaseSDKUtils;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.x;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity {

    private static final String TAG = BaseSDKUtils.TAG;

    //首页地址
    private String mHomeUrl = "";
    /**
     * Taken from the system property guopan.login.url when it is set, otherwise the literal
     * default. login sends appid, uid and token to this address.
     */
    private String loginUrl = System.getProperty("guopan.login.url", "https://game.example/Guopan/login");

    /**
     * The same APP_ID goes to initSdk and into every login request.
     */
    private String APP_ID = "YOUR_APP_ID";
    private String APP_KEY = "YOUR_APP_KEY";

    /**
     * bgImage acts as a cover that stays visible until a page finishes loading.
     */
    private ImageView bgImage;
    private X5WebView mX5WebView;

    /**
     * mIGPApi stays null until the factory callback runs. onKeyDown checks for that null, and the
     * other users run only after the callback has set it.
     */
    private IGPApi mIGPApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BaseSDKUtils.isLog(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initSdk();
    }

    @SuppressLint("JavascriptInterface")
    private void initSdk() {
        // Made visible before the WebView is set up, so it covers the WebView until onPageFinished
        // hides it.
        bgImage = findViewById(R.id.bg_image);
        bgImage.setVisibility(View.VISIBLE);

        //初始化H5界面
        initView();

        // The API is delivered asynchronously, so everything that needs mIGPApi is chained from
        // this callback. onCreate and the inner event observer are registered before initSdk, so
        // the SDK already has the activity and the logout handler when init completes.
        GPApiFactory.getGPApiForMarshmellow(this, new Callback() {
            @Override
            public void onCallBack(IGPApi iGPApi) {
                mIGPApi = iGPApi;
                mIGPApi.setLogOpen(false);
                mIGPApi.onCreate(MainActivity.this);
                mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
                    @Override
                    public void onSdkLogout() {
                        // After an SDK-side logout, login runs again with the same observer. A new
                        // success therefore fetches and reloads the home URL.
                        mIGPApi.login(getApplication(), mUserObsv);
                    }

                    @Override
                    public void onSdkSwitchAccount() {
                    }
                });
                mIGPApi.initSdk(MainActivity.this, APP_ID, APP_KEY, mInitObsv);
            }
        });
    }


    private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {
        @Override
        public void onInitFinish(GPSDKInitResult initResult) {
            Log.i(TAG, "GPSDKInitResult mInitErrCode: " + initResult.mInitErrCode);
            Log.i(TAG, "loginToken" + mIGPApi.getLoginToken());
            // Only code 0 goes on to login. Codes 1 to 3 just print, and any other code is
            // ignored, with no retry in either case.
            switch (initResult.mInitErrCode) {
                case 0:
                    System.out.println("初始化回调:初始化成功");
                    mIGPApi.login(getApplication(), mUserObsv);
                    break;

                case 3:
                    System.out.println("初始化回调:游戏需要更新");
                    break;

                case 2:
                    System.out.println("初始化回调:初始化配置错误");
                    break;

                case 1:
                    System.out.println("初始化回调:初始化网络错误");
                    break;
            }
        }
    };


    private IGPUserObsv mUserObsv = new IGPUserObsv() {

        @Override
        public void onFinish(GPUserResult userResult) {
            // On mErrCode 0, the SDK's uin and token feed login(). Any other code does nothing, so
            // no page is loaded.
            switch (userResult.mErrCode) {
                case 0:
                    login(mIGPApi.getLoginUin(), mIGPApi.getLoginToken());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        try {
            // Deep links load in the WebView only when they are https on the same host as
            // mHomeUrl. Before login succeeds, mHomeUrl is empty and nothing loads.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (intent.getData() != null && isHomeHost(intent.getData())) {
                    mX5WebView.loadUrl(intent.getData().toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private boolean isHomeHost(Uri uri) {
        if (mHomeUrl == null || mHomeUrl.isEmpty()) {
            return false;
        }
        // If mHomeUrl parses without a host, homeHost is null and every URI is rejected.
        String homeHost = Uri.parse(mHomeUrl).getHost();
        return "https".equalsIgnoreCase(uri.getScheme())
                && homeHost != null
                && homeHost.equalsIgnoreCase(uri.getHost());
    }

    private void login(String uid, String token) {
        RequestParams params = new RequestParams(loginUrl);
        params.addBodyParameter("appid", APP_ID);
        params.addBodyParameter("uid", uid);
        params.addBodyParameter("token", token);
        x.http().get(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonobject = new JSONObject(result);
                    int code = jsonobject.getInt("code");
                    // A nonzero code, a missing key or bad JSON only prints a stack trace. The
                    // page stays blank, and the toast is shown only from onError.
                    if (code == 0) {
                        String data = jsonobject.getString("data");
                        mHomeUrl = "https://" + data;
                        //加载URL
                        mX5WebView.loadUrl(mHomeUrl);
                        // Gives the cache interceptor the same URL and the WebView's user agent
                        // string.
                        WebViewCacheInterceptorInst.getInstance().loadUrl(mHomeUrl, mX5WebView.getSettings().getUserAgentString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Request failures reach here and are shown to the user with the exception
                // message.
                Toast.makeText(MainActivity.this, "登录失败:" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    @SuppressLint("JavascriptInterface")
    private void initView() {
        mX5WebView = findViewById(R.id.mWebview);
        mX5WebView.setVisibility(View.VISIBLE);
        mX5WebView.setBackgroundColor(Color.TRANSPARENT);

        // Starts at 25 percent scale.
        mX5WebView.setInitialScale(25);

        // Page scripts can reach callPay and roleReport as androidObject. shouldOverrideUrlLoading
        // keeps link navigation to other hosts out of this WebView.
        mX5WebView.addJavascriptInterface(new JsInteration(), "androidObject");


        //WebView 设置接口
        mX5WebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                BaseSDKUtils.logD(TAG, "onPageStarted URL==" + url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every page finish; only the first one changes anything visible.
                bgImage.setVisibility(View.INVISIBLE);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Navigations that fail isHomeHost are handed to the system. Returning true stops
                // the WebView from loading them, so only home-host pages keep the bridge. Before
                // login, every link navigation leaves the app this way.
                if (!isHomeHost(Uri.parse(url))) {
                    //其他站点交给系统打开，不带 androidObject
                    try {
                        // If no app handles the URI, the exception is printed and the navigation
                        // still stays cancelled.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
                super.onReceivedSslError(webView, handler, sslError);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Both overloads serve requests through the shared cache. The adapter turns a null
                // interceptor result into null, which makes the WebView load that resource
                // normally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.webkit.WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
                    return WebResourceResponseAdapter.adapter(response);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The interceptor takes android.webkit request types, so the X5 request is
                    // wrapped as one first.
                    android.webkit.WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request));

                    return WebResourceResponseAdapter.adapter(response);
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            }
        });
    }


    private IGPUploadPlayerInfoObsv mGPUploadPlayerInfoObsv = new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(final GPUploadPlayerInfoResult uploadResult) {
            // The upload result is posted to the UI thread before it is reported.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (uploadResult.mResultCode) {
                        case 0:
                            System.out.println("上报数据回调:成功");
                            break;
                        default:
                            System.out.println("上报数据回调:失败");
                            break;
                    }
                }
            });
        }
    };


    private IGPExitObsv mExitObsv = new IGPExitObsv() {
        @Override
        public void onExitFinish(GPExitResult exitResult) {
            // Only code 1 sends the user to the home screen and ends the process. Every other code
            // leaves the activity running.
            switch (exitResult.mResultCode) {
                case 1:
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                    System.exit(0);
                    break;
            }
        }
    };

    public class JsInteration {
        @JavascriptInterface
        public void callPay(String params) {
            pay(params);
        }

        @JavascriptInterface
        public void roleReport(String params) {
            // Requires the keys type, mGameLevel, mPlayerId, mPlayerNickName, mServerId and
            // mServerName. A missing key makes getString throw, and the whole report is dropped.
            // For example, type "TYPE_LEVEL_UP" gives mType 101.
            try {
                JSONObject json = new JSONObject(params);
                GPSDKPlayerInfo playerInfo = new GPSDKPlayerInfo();
                playerInfo.mType = getType(json.getString("type"));
                playerInfo.mGameLevel = json.getString("mGameLevel");
                playerInfo.mPlayerId = json.getString("mPlayerId");
                playerInfo.mPlayerNickName = json.getString("mPlayerNickName");
                playerInfo.mServerId = json.getString("mServerId");
                playerInfo.mServerName = json.getString("mServerName");
                // mIGPApi is already set here, because pages load only after an SDK login has
                // succeeded.
                mIGPApi.uploadPlayerInfo(playerInfo, mGPUploadPlayerInfoObsv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All thirteen keys are required, or the purchase is dropped with only a stack trace. getInt
     * also accepts numeric strings and truncates fractions, so a price of 9.99 becomes 9; amounts
     * must be whole units.
     */
    public void pay(String params) {
        try {
            JSONObject json = new JSONObject(params);
            GPSDKGamePayment payData = new GPSDKGamePayment();
            payData.mItemName = json.getString("mItemName");
            payData.mPaymentDes = json.getString("mPaymentDes");
            payData.mItemPrice = json.getInt("mItemPrice");
            payData.mItemOrigPrice = json.getInt("mItemOrigPrice");
            payData.mItemId = json.getString("mItemId");
            payData.mItemCount = json.getInt("mItemCount");
            payData.mSerialNumber = json.getString("mSerialNumber");
            payData.mCurrentActivity = this;
            payData.mReserved = json.getString("mReserved");
            payData.mPlayerId = json.getString("mPlayerId");
            payData.mServerId = json.getString("mServerId");
            payData.mServerName = json.getString("mServerName");
            payData.mRate = json.getInt("mRate");
            // The result goes to mPayObsv, whose onPayFinish is empty, so nothing is reported back
            // to the page.
            mIGPApi.buy(payData, mPayObsv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps role-event names to codes 100 to 103. Any unknown name yields 0.
     */
    public Integer getType(String type) {
        int typeInt = 0;
        switch (type) {
            case "TYPE_ENTER_GAME":
                typeInt = 100;
                break;
            case "TYPE_LEVEL_UP":
                typeInt = 101;
                break;
            case "TYPE_CREATE_ROLE":
                typeInt = 102;
                break;
            case "TYPE_EXIT_GAME":
                typeInt = 103;
                break;
            default:
                break;
        }
        return typeInt;
    }

    private IGPPayObsv mPayObsv = new IGPPayObsv() {
        @Override
        public void onPayFinish(GPPayResult payResult) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Once the SDK is ready, the back key is consumed and the SDK exit flow decides what
        // happens. Before that, the default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIGPApi != null) {
            mIGPApi.exit(mExitObsv);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放WebView
        if (mX5WebView != null) {
            mX5WebView.clearHistory();
            mX5WebView.clearCache(true);
            ViewParent parent = mX5WebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mX5WebView);
            }
            mX5WebView.getSettings().setJavaScriptEnabled(false);
            mX5WebView.loadUrl("about:blank");
            mX5WebView.stopLoading();
            mX5WebView.setWebChromeClient(null);
            mX5WebView.setWebViewClient(null);
            if (mX5WebView != null) {
                mX5WebView.destroy();
            }
            mX5WebView = null;
        }
    }


    /**
     * Presents a platform WebResourceResponse as the X5 type by delegating each getter. Instances
     * come only from adapter(), which maps null to null, so the wrapped response is never null.
     */
    public static class WebResourceResponseAdapter extends WebResourceResponse {
        private android.webkit.WebResourceResponse mWebResourceResponse;

        private WebResourceResponseAdapter(android.webkit.WebResourceResponse swr) {
            this.mWebResourceResponse = swr;
        }

        public static WebResourceResponseAdapter adapter(android.webkit.WebResourceResponse wrr) {
            if (wrr == null)
                return null;
            return new WebResourceResponseAdapter(wrr);
        }

        public String getMimeType() {
            return this.mWebResourceResponse.getMimeType();
        }

        public InputStream getData() {
            return this.mWebResourceResponse.getData();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public int getStatusCode() {
            return this.mWebResourceResponse.getStatusCode();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public Map<String, String> getResponseHeaders() {
            return this.mWebResourceResponse.getResponseHeaders();
        }

        public String getEncoding() {
            return this.mWebResourceResponse.getEncoding();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public String getReasonPhrase() {
            return this.mWebResourceResponse.getReasonPhrase();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class WebResourceRequestAdapter implements android.webkit.WebResourceRequest {
        private WebResourceRequest mWebResourceRequest;

        private WebResourceRequestAdapter(WebResourceRequest wrr) {
            this.mWebResourceRequest = wrr;
        }

        public static WebResourceRequestAdapter adapter(WebResourceRequest wrr) {
            return new WebResourceRequestAdapter(wrr);
        }

        public Uri getUrl() {
            return this.mWebResourceRequest.getUrl();
        }

        public boolean isForMainFrame() {
            return this.mWebResourceRequest.isForMainFrame();
        }

        public boolean isRedirect() {
            return this.mWebResourceRequest.isRedirect();
        }

        public boolean hasGesture() {
            return mWebResourceRequest.hasGesture();
        }

        public String getMethod() {
            return mWebResourceRequest.getMethod();
        }

        public Map<String, String> getRequestHeaders() {
            return mWebResourceRequest.getRequestHeaders();
        }
    }
}
