/*
 * Gets a batch of stored sessions from SessionManager and sends it. On success it clears only that
 * batch, so sessions saved in between are kept; on failure it leaves everything for the next run.
 * getDelay returns 10 000 ms.
 */
package com.veltevio.session;

import android.content.Context;

// Sends the stored sessions and deletes those sent once the server took them.
class SessionSyncTask implements Runnable {

    private final Context context;

    SessionSyncTask(Context context) {
        this.context = context;
    }

    static long getDelay() {
        return 10 * 1000;
    }

    @Override
    public void run() {
        SessionManager session = SessionManager.getInstance();
        SessionBatch batch = session.mergeSessions(context);
        if (session.sendSession(context, batch)) {
            session.clearSessions(context, batch);
        }
    }
}
