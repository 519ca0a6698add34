/*
 * Nothing here is asserted; only the printed lines show the outcome. Before the test, the server
 * is started and the login and stats system properties point at its paths, so login and session
 * sync go to it. The test waits for the page that loads after login, calls onPageFinished itself,
 * then sleeps so the sync can arrive before the server stops.
 */
package com.solrodex.guopan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

// Starts the app as a device would: the stand-in server, then the application and MainActivity under
// Robolectric, printing what each step did. Run it with the README's start command.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("guopan.login.url", base + StubServer.LOGIN_PATH);
        System.setProperty("veltevio.stats.url", base + StubServer.STATS_PATH);
        System.out.println("[launch] stand-in server on " + base);
    }

    @Test
    public void launch() throws Exception {
        System.out.println("[launch] application: " + RuntimeEnvironment.getApplication().getClass().getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View background = activity.findViewById(R.id.bg_image);
        WebView web = (WebView) ((X5WebView) activity.findViewById(R.id.mWebview)).getView();
        System.out.println("[launch] on screen: " + activity.getClass().getName() + ", bg_image shown: "
                + background.isShown() + ", bridge androidObject: " + shadowOf(web).getJavascriptInterface("androidObject"));
        // Polls at most 200 times, 50 ms apart, which is about ten seconds, idling the main looper
        // so that callbacks posted after login can run.
        for (int i = 0; i < 200 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("[launch] game page loaded after login: " + shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not finish pages on its own, so the client callback is called
        // directly to watch bg_image hide.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        System.out.println("[launch] page finished, bg_image shown: " + background.isShown());
        System.out.println("[launch] waiting for the session sync ...");
        // 12 s is longer than the 10 s that SessionSyncTask.getDelay returns, so the sync has time
        // to reach the server before stop(0).
        Thread.sleep(12 * 1000);
        server.stop(0);
    }
}
