/*
 * Tracks foreground and background moves for SessionManager. Each resume and pause writes its
 * timestamp into the manager's package-private fields. The foreground state (1 after resume, 2
 * after pause) is published in CommonParams under "foreground". A resume that comes more than 30
 * seconds after the last pause records a new session of type 1. SessionManager.registerCallbacks
 * creates and registers this tracker.
 */
package com.veltevio.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.veltevio.sdkf.log.Logger;
import com.veltevio.sdkf.net.CommonParams;

class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    final SessionManager session;

    ActivityLifecycleTracker(SessionManager session) {
        this.session = session;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("[Session] " + SessionManager.getActivityName(activity) + " onCreate");
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug("[Session] " + SessionManager.getActivityName(activity) + " onResume");
        session.resumeTime = System.currentTimeMillis();
        // A pauseTime of 0 means nothing has paused yet, so the first resume never counts. For a
        // pause at 10,000 ms and a resume at 45,000 ms, the interval is 35,000 and a session
        // starts. A resume at 40,000 ms gives exactly 30,000, which is not greater, so no session
        // starts. Switching between activities resumes within milliseconds of the pause, so it
        // never triggers one.
        long pauseInterval = session.resumeTime - session.pauseTime;
        if (session.pauseTime > 0 && pauseInterval > 30 * 1000) {
            Logger.debug("[Session] launch app once, activity resume from background " + (pauseInterval / 1000)
                    + "s,  over threshold 30s");
            session.launchSession(activity, 1);
        }
        session.foregroundState = 1;
        CommonParams.getInstance().put("foreground", session.foregroundState + "");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug("[Session] " + SessionManager.getActivityName(activity) + " onPause");
        session.pauseTime = System.currentTimeMillis();
        session.foregroundState = 2;
        CommonParams.getInstance().put("foreground", session.foregroundState + "");
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("[Session] " + SessionManager.getActivityName(activity) + " onDestroy");
    }
}
