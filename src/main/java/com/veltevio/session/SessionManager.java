/*
 * Process-wide singleton that records app launches as sessions in SessionStore and uploads them.
 * start runs once. It registers the lifecycle tracker and saves a type-2 session. It also
 * schedules a one-shot timeout task and a repeating sync task. For upload, mergeSessions loads the
 * stored sessions into a SessionBatch, sendSession sends its payload, and clearSessions deletes
 * the stored entries of that batch. Each step returns its own result so that they can be chained.
 */
package com.veltevio.session;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.veltevio.sdkf.log.Logger;
import com.veltevio.sdkf.net.Request;
import com.veltevio.sdkf.net.Response;
import com.veltevio.sdkf.net.ResponseHandler;
import com.veltevio.sdkf.task.TaskScheduler;

import org.json.JSONObject;

import java.util.List;

public class SessionManager {

    /**
     * volatile makes other threads see a fully constructed instance under the double-checked
     * locking in getInstance.
     */
    private static volatile SessionManager instance = null;

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }

        return instance;
    }

    private SessionManager() {
    }
    /**
     * 0 until the first resume, then 1 while resumed and 2 after a pause. ActivityLifecycleTracker
     * writes it.
     */
    int foregroundState = 0;
    private long sessionStartTime = 0;
    private long lastLaunchTime = 0;
    /**
     * Package-private so that ActivityLifecycleTracker can write them directly. A pauseTime of 0
     * means no pause has happened yet.
     */
    long resumeTime = 0;
    long pauseTime = 0;
    private boolean started = false;
    private SessionStore sessionStore = new SessionStore();
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * synchronized together with the started flag lets only the first call take effect. Later
     * calls log a warning and return, even when they pass a different context.
     */
    public synchronized void start(Context cx) {
        if (started) {
            Logger.warn("[Session] session already started.");
            return;
        }
        started = true;

        // With a null result, no lifecycle tracking is set up, but the launch session is still
        // saved.
        Application app = resolveApplication(cx);
        if (app != null) {
            registerCallbacks(app);
        }

        Logger.debug("[Session] launch app once, application relaunch");
        sessionStartTime = System.currentTimeMillis();
        launchSession(cx, 2);

        // The application context is used so the scheduled tasks never hold on to an activity.
        scheduleTimeout(cx.getApplicationContext());
        scheduleSync(cx.getApplicationContext());
    }

    /**
     * A null context saves nothing and leaves lastLaunchTime unchanged. start passes type 2, and
     * the tracker passes type 1 for a return from the background.
     */
    public void launchSession(Context cx, int type) {
        if (cx != null) {
            lastLaunchTime = System.currentTimeMillis();
            sessionStore.save(cx, sessionStore.createSession(type));
        }
    }

    /**
     * An Activity gives its application and an Application is returned as is. Any other context
     * resolves through its application context, and null is returned if that is not an
     * Application.
     */
    private static Application resolveApplication(Context context) {
        if (context != null) {
            if (context instanceof Activity) {
                return ((Activity) context).getApplication();
            } else if (context instanceof Application) {
                return (Application) context;
            } else {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext instanceof Application) {
                    return (Application) applicationContext;
                }
            }
        }
        return null;
    }

    static String getActivityName(Activity activity) {
        return activity != null ? activity.getClass().getName() : "UnknownActivity";
    }

    private void registerCallbacks(Application application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // The null check keeps the tracker registered at most once. A failed registration
                // is logged and not rethrown.
                if (lifecycleCallbacks == null) {
                    lifecycleCallbacks = new ActivityLifecycleTracker(this);
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            } catch (Throwable e) {
                Logger.error("[Session] Can't register Activity Lifecycle Callbacks: " + e.getMessage());
            }
        }
    }

    public int getForegroundState() {
        return foregroundState;
    }

    private void scheduleTimeout(Context context) {
        // 1800 * 1000 = 1,800,000 ms, which is 30 minutes.
        TaskScheduler.getInstance().schedule(new SessionTimeoutTask(context), 1800 * 1000);
    }

    private void scheduleSync(Context context) {
        TaskScheduler.getInstance().scheduleRepeating(new SessionSyncTask(context), SessionSyncTask.getDelay());
    }

    /**
     * Returns null, not an empty batch, when nothing is stored.
     */
    public SessionBatch mergeSessions(Context context) {
        List<JSONObject> sessions = sessionStore.loadAll(context);
        SessionBatch sessionBatch = null;
        if (sessions != null && sessions.size() > 0) {
            Logger.debug("[Session] Merge " + sessions.size() + " sessions.");
            sessionBatch = new SessionBatch(sessions);
        }
        return sessionBatch;
    }

    /**
     * Returns false for a null or empty batch, or when the store's delete fails.
     */
    public boolean clearSessions(Context context, SessionBatch sessionBatch) {
        if (sessionBatch != null && sessionBatch.getCount() > 0) {
            if (sessionStore.delete(context, sessionBatch.getSessions())) {
                return true;
            }
        }
        return false;
    }

    public boolean sendSession(Context context, SessionBatch sessionBatch) {
        boolean result = false;
        if (sessionBatch != null) {
            try {
                String payload = sessionBatch.getPayload();

                // A null response, a failed response or any throwable leaves the result false.
                // ResponseHandler.handle is called even when resp is null.
                Response resp = new Request().send(null, payload, false);
                ResponseHandler.handle(context, resp);
                if (resp != null) {
                    result = resp.isSuccess();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
