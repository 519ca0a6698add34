/*
 * Sends a single POST and returns only its HTTP status, wrapped in a Response. The address is the
 * given url, or else the veltevio.stats.url system property, or else a built-in default. Connect
 * and read each time out after 15 s. Any IOException is logged and turns into a null result, which
 * callers must check for.
 */
package com.veltevio.sdkf.net;

import com.veltevio.sdkf.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Request {

    // POSTs the body with the common params to url, or to the stats address when url is null.
    public Response send(String url, String body, boolean gzip) {
        StringBuilder address = new StringBuilder(url != null ? url
                : System.getProperty("veltevio.stats.url", "https://stats.veltevio.example/session"));
        // The first pair gets '?' unless the address already has a query; every later pair gets
        // '&'. For example, .../session with two params becomes .../session?a=1&b=2.
        char separator = address.indexOf("?") < 0 ? '?' : '&';
        try {
            for (Map.Entry<String, String> param : CommonParams.getInstance().entrySet()) {
                address.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(address.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (gzip) {
                conn.setRequestProperty("Content-Encoding", "gzip");
            }
            // Closing the stream here, before getResponseCode, writes the gzip trailer so the
            // server receives the whole body.
            try (OutputStream out = gzip ? new GZIPOutputStream(conn.getOutputStream()) : conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            Response resp = new Response(conn.getResponseCode());
            conn.disconnect();
            return resp;
        } catch (IOException e) {
            Logger.error("[Request] " + address + " failed: " + e);
            return null;
        }
    }
}
