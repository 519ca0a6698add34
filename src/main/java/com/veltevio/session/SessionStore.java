/*
 * Stores sessions in a private preferences file. Saving a session with the same id overwrites the
 * old one, and delete removes exactly the ids of the sessions passed in. createSession builds a
 * record from a random UUID, a type code and the current time. loadAll returns the sessions in no
 * fixed order and logs and skips any that fail to parse.
 */
package com.veltevio.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltevio.sdkf.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Keeps sessions as JSON in the app's SharedPreferences, one entry per session id.
class SessionStore {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("veltevio_sessions", Context.MODE_PRIVATE);
    }

    JSONObject createSession(int type) {
        try {
            return new JSONObject().put("id", UUID.randomUUID().toString()).put("type", type)
                    .put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void save(Context context, JSONObject session) {
        // commit writes synchronously, so a loadAll that follows on the same thread sees this
        // session.
        prefs(context).edit().putString(session.optString("id"), session.toString()).commit();
    }

    List<JSONObject> loadAll(Context context) {
        List<JSONObject> sessions = new ArrayList<>();
        for (Object json : prefs(context).getAll().values()) {
            try {
                // The cast holds because save only ever writes String values to this file.
                sessions.add(new JSONObject((String) json));
            } catch (JSONException e) {
                Logger.error("[Session] unreadable session: " + json);
            }
        }
        return sessions;
    }

    boolean delete(Context context, List<JSONObject> sessions) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (JSONObject session : sessions) {
            editor.remove(session.optString("id"));
        }
        return editor.commit();
    }
}
