/*
 * Starts a type-1 session through SessionManager only when getForegroundState returns 1; in any
 * other state run does nothing. run never reschedules itself.
 */
package com.veltevio.session;

import android.content.Context;

import com.veltevio.sdkf.log.Logger;

// 30 minutes after start: a new session if the app is in the foreground.
class SessionTimeoutTask implements Runnable {

    private final Context context;

    SessionTimeoutTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SessionManager session = SessionManager.getInstance();
        if (session.getForegroundState() == 1) {
            Logger.debug("[Session] launch app once, session timeout in foreground");
            session.launchSession(context, 1);
        }
    }
}
