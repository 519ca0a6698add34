/*
 * Robolectric tests for BaseApplication and MainActivity, run against a local StubServer whose
 * login path is set through the guopan.login.url property. GPApiFactory hands out one GPApi that
 * keeps the last player info and payment it received, so tests read sdk() to see what the page
 * bridge passed on. Tests reach the inner android.webkit.WebView and call its androidObject
 * interface and WebViewClient directly. Server and properties are shared by the whole class, so
 * any test that changes the property sets it back straight away.
 */
package com.solrodex.guopan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.veltevio.sdk.access.GPApi;
import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.session.SessionManager;
import com.veltevio.session.SessionManagerTest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /refuse answers 200 with the body {"code":2}, which tests expect to load no page; 10 is
        // the exact byte length of that body.
        server.createContext("/refuse", exchange -> {
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("{\"code\":2}".getBytes());
            exchange.close();
        });
        System.setProperty("guopan.login.url", base + StubServer.LOGIN_PATH);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Removes the override so that later test classes in the same JVM do not inherit it.
        System.clearProperty("guopan.login.url");
    }

    /**
     * The factory calls back synchronously with its single static GPApi, so the array slot is
     * filled before return and every call gives the same instance.
     */
    private static GPApi sdk() {
        GPApi[] api = new GPApi[1];
        GPApiFactory.getGPApiForMarshmellow(RuntimeEnvironment.getApplication(), iGPApi -> api[0] = (GPApi) iGPApi);
        return api[0];
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView web(MainActivity activity) {
        // The cast relies on getView returning a system WebView here, whose Robolectric shadow
        // records loaded URLs, clients and interfaces.
        return (WebView) ((X5WebView) activity.findViewById(R.id.mWebview)).getView();
    }

    private static MainActivity.JsInteration js(MainActivity activity) {
        return (MainActivity.JsInteration) shadowOf(web(activity)).getJavascriptInterface("androidObject");
    }

    // Idles the main looper until the WebView loads a URL, or three seconds pass.
    private static String loaded(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 60 && shadowOf(web(activity)).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    @Test
    public void appStartInitsLibrariesAndSessions() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        // reset drops the SessionManager singleton so that onCreate starts sessions again; the
        // first merged session must then have type 2.
        SessionManagerTest.reset();
        app.onCreate();
        assertTrue(x.app() instanceof BaseApplication);
        assertEquals(2, SessionManager.getInstance().mergeSessions(app).getSessions().get(0).optInt("type"));
    }

    @Test
    public void mainScreenShowsBackgroundAndBridge() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mWebview).getVisibility());
        assertTrue(web(activity).getSettings().getJavaScriptEnabled());
        assertNotNull(js(activity));
        // A nonzero AND with FLAG_KEEP_SCREEN_ON means the flag is set on the window.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void sdkInitLeadsToLogin() {
        // GPApi.login sets a new random UUID token, so a different token after start proves that
        // login ran.
        String token = sdk().getLoginToken();
        start();
        assertNotEquals(token, sdk().getLoginToken());
    }

    @Test
    public void gameLoginLoadsHomeAndViewIntentsOnItsHost() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String home = "https://127.0.0.1:" + server.getAddress().getPort() + "/game/index.html";
        assertEquals(home, loaded(controller.get()));
        // A VIEW intent for the home host is loaded with its query, and one for another host is
        // ignored, so the last URL stays home?level=2.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(home + "?level=2")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/game/index.html")));
        assertEquals(home + "?level=2", shadowOf(web(controller.get())).getLastLoadedUrl());
        WebViewClient client = shadowOf(web(controller.get())).getWebViewClient();
        // Links on the same host stay in the WebView and return false; other hosts start an
        // outside activity with that URI as data.
        assertFalse(client.shouldOverrideUrlLoading(web(controller.get()), home + "?level=3"));
        assertTrue(client.shouldOverrideUrlLoading(web(controller.get()), "https://other.example/"));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(controller.get()).getNextStartedActivity().getData());
    }

    @Test
    public void refusedLoginLoadsNothingAndIgnoresViewIntents() throws Exception {
        // Setup reads the login address, so the property only needs to differ while the activity
        // is built.
        System.setProperty("guopan.login.url", base + "/refuse");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.setProperty("guopan.login.url", base + StubServer.LOGIN_PATH);
        assertNull(loaded(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/game/index.html")));
        assertNull(shadowOf(web(controller.get())).getLastLoadedUrl());
        // With /game/missing as the login address, the start must also load nothing and show a
        // toast that begins with 登录失败.
        System.setProperty("guopan.login.url", base + "/game/missing");
        MainActivity failed = start();
        System.setProperty("guopan.login.url", base + StubServer.LOGIN_PATH);
        assertNull(loaded(failed));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
    }

    @Test
    public void pageFinishedHidesBackground() {
        MainActivity activity = start();
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "https://127.0.0.1/game/index.html");
        // The background is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bg_image).getVisibility());
    }

    @Test
    public void cacheFetchesOnceAndServesFromDisk() throws Exception {
        MainActivity activity = start();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        // A second server serves the asset and is stopped after the first fetch, which proves the
        // next answer comes from disk.
        HttpServer assets = StubServer.start();
        String url = "http://127.0.0.1:" + assets.getAddress().getPort() + "/game/config.json";
        String json = new String(Files.readAllBytes(Paths.get("stubs/www/game/config.json")));
        // The index.html URL gets null, so the WebView fetches it itself; config.json is answered
        // by the client.
        assertNull(client.shouldInterceptRequest(web(activity), url.replace("config.json", "index.html")));
        assertEquals(json, new String(client.shouldInterceptRequest(web(activity), url).getData().readAllBytes()));
        assets.stop(0);
        // The proxy answers getUrl and getMethod, returns false from boolean methods and null from
        // everything else, which is enough for the request overload.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getName().equals("getMethod") ? "GET" : method.getReturnType() == boolean.class ? false : null);
        assertEquals(json, new String(client.shouldInterceptRequest(web(activity), request).getData().readAllBytes()));
        // A single file in CacheWebViewCache shows that both intercepts used one cached entry.
        assertEquals(1, new File(activity.getCacheDir(), "CacheWebViewCache").list().length);
    }

    @Test
    public void roleReportUploadsMappedType() {
        MainActivity.JsInteration js = js(start());
        String role = "{'type':'TYPE_LEVEL_UP','mGameLevel':'5','mPlayerId':'p1','mPlayerNickName':'Hero','mServerId':'s1','mServerName':'S1'}";
        // TYPE_LEVEL_UP is expected to map to 101 and an unknown type to 0; a role without its
        // other fields uploads nothing.
        js.roleReport(role);
        GPSDKPlayerInfo info = sdk().lastPlayerInfo;
        assertEquals("101 5 p1 Hero s1 S1", String.join(" ", "" + info.mType, info.mGameLevel, info.mPlayerId,
                info.mPlayerNickName, info.mServerId, info.mServerName));
        js.roleReport(role.replace("TYPE_LEVEL_UP", "TYPE_OTHER"));
        assertEquals(0, sdk().lastPlayerInfo.mType);
        // Clearing the field first lets the assertNull below prove that the incomplete role was
        // not uploaded.
        sdk().lastPlayerInfo = null;
        js.roleReport("{'type':'TYPE_LEVEL_UP'}");
        assertNull(sdk().lastPlayerInfo);
    }

    @Test
    public void callPayBuysFromJson() {
        MainActivity activity = start();
        js(activity).callPay("{'mItemName':'Gems','mPaymentDes':'60 gems','mItemPrice':6,'mItemOrigPrice':8,'mItemId':'g60','mItemCount':2,"
                + "'mSerialNumber':'o1','mReserved':'r','mPlayerId':'p1','mServerId':'s1','mServerName':'S1','mRate':10}");
        GPSDKGamePayment pay = sdk().lastPayment;
        assertEquals("Gems 60 gems 6 8 g60 2 o1 r p1 s1 S1 10", String.join(" ", pay.mItemName, pay.mPaymentDes, "" + pay.mItemPrice,
                "" + pay.mItemOrigPrice, pay.mItemId, "" + pay.mItemCount, pay.mSerialNumber, pay.mReserved, pay.mPlayerId,
                pay.mServerId, pay.mServerName, "" + pay.mRate));
        assertEquals(activity, pay.mCurrentActivity);
        sdk().lastPayment = null;
        js(activity).callPay("not json");
        assertNull(sdk().lastPayment);
    }

    @Test
    public void backKeyExitsToHome() throws Exception {
        MainActivity early = start();
        Field api = MainActivity.class.getDeclaredField("mIGPApi");
        api.setAccessible(true);
        // A back press while mIGPApi is null must not throw.
        api.set(early, null);
        early.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        MainActivity activity = start();
        // System.exit is turned into a SecurityException so the JVM survives; checkPermission is
        // left empty to allow everything else.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            fail("no exit");
        } catch (SecurityException e) {
            // The exit status must be 0, and the HOME intent checked below has to be started
            // before exit.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager even when the test fails lets later code exit normally.
            System.setSecurityManager(null);
        }
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void sdkLogoutLogsInAgain() {
        start();
        // logout calls the observer the app registered; a token that is not null afterwards shows
        // that the app logged in again.
        sdk().logout();
        assertNotNull(sdk().getLoginToken());
    }

    @Test
    public void destroyReleasesWebView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View x5 = controller.get().findViewById(R.id.mWebview);
        WebView web = web(controller.get());
        // destroy must detach the X5 view and turn off JavaScript in, blank and destroy its inner
        // WebView.
        controller.destroy();
        assertNull(x5.getParent());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
