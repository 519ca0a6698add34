/*
 * Robolectric tests for SessionManager that read session records straight back from SessionStore.
 * Before each test the singleton is dropped, stored sessions are deleted and start runs on the
 * test application, so each test begins with one stored session of type 2. types() returns the
 * stored type codes sorted, because loadAll has no order.
 */
package com.veltevio.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.veltevio.sdkf.net.CommonParams;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {

    private Application app;
    private SessionManager session;

    // The singleton outlives each test's application: a new one lets the next start run.
    public static void reset() {
        try {
            Field instance = SessionManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void start() {
        reset();
        app = RuntimeEnvironment.getApplication();
        // Deletes whatever sessions loadAll finds, so the counts below start from zero before
        // start stores its launch.
        new SessionStore().delete(app, new SessionStore().loadAll(app));
        session = SessionManager.getInstance();
        session.start(app);
    }

    private List<Integer> types() {
        List<Integer> types = new ArrayList<>();
        for (JSONObject stored : new SessionStore().loadAll(app)) {
            types.add(stored.optInt("type"));
        }
        Collections.sort(types);
        return types;
    }

    @Test
    public void startStoresLaunchAndLongPauseStartsNewSession() {
        assertEquals(List.of(2), types());
        // A second start on the same instance adds no session.
        session.start(app);
        assertEquals(List.of(2), types());

        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // A resumed activity sets the foreground param to "1"; a paused one sets it to "2".
        assertEquals("1", CommonParams.getInstance().get("foreground"));
        activity.pause();
        assertEquals("2", CommonParams.getInstance().get("foreground"));
        activity.resume();
        // A short pause and resume adds no session.
        assertEquals(List.of(2), types());
        activity.pause();
        // Moving pauseTime back by 31 s makes the pause count as long, so the next resume stores a
        // type-1 session.
        session.pauseTime -= 31 * 1000;
        activity.resume();
        assertEquals(List.of(1, 2), types());
    }

    @Test
    public void syncDeletesExactlyTheSessionsSent() throws Exception {
        HttpServer server = StubServer.start();
        System.setProperty("veltevio.stats.url", "http://127.0.0.1:" + server.getAddress().getPort() + StubServer.STATS_PATH);
        try {
            // With the server up, a sync sends the launch session and deletes it.
            new SessionSyncTask(app).run();
            assertEquals(List.of(), types());

            // A session saved after mergeSessions but before clearSessions survives, because only
            // the batch's ids are removed.
            session.launchSession(app, 1);
            SessionBatch batch = session.mergeSessions(app);
            session.launchSession(app, 2);
            assertTrue(session.sendSession(app, batch));
            session.clearSessions(app, batch);
            assertEquals(List.of(2), types());
        } finally {
            server.stop(0);
        }
        // With the server stopped the send fails, so the remaining type-2 session is kept.
        new SessionSyncTask(app).run();
        System.clearProperty("veltevio.stats.url");
        assertEquals(List.of(2), types());
    }

    @Test
    public void timeoutStartsSessionOnlyInForeground() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // With a resumed activity the timeout adds a type-1 session; after the pause it adds none.
        new SessionTimeoutTask(app).run();
        assertEquals(List.of(1, 2), types());
        activity.pause();
        new SessionTimeoutTask(app).run();
        assertEquals(List.of(1, 2), types());
    }
}
