/*
 * Holds a list of session JSON objects by reference, not as a copy. getPayload turns the list into
 * one JSON array string for sending.
 */
package com.veltevio.session;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class SessionBatch {

    private final List<JSONObject> sessions;

    SessionBatch(List<JSONObject> sessions) {
        this.sessions = sessions;
    }

    public int getCount() {
        return sessions.size();
    }

    public List<JSONObject> getSessions() {
        return sessions;
    }

    public String getPayload() {
        return new JSONArray(sessions).toString();
    }
}
