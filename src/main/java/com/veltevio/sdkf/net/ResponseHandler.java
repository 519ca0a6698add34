/*
 * Logs the outcome of a Request through Logger. A null response, which means the send threw, and
 * any non-2xx code are logged as warnings; 2xx codes are logged as debug lines.
 */
package com.veltevio.sdkf.net;

import android.content.Context;

import com.veltevio.sdkf.log.Logger;

public class ResponseHandler {

    public static void handle(Context context, Response resp) {
        if (resp == null) {
            Logger.warn("[Request] no response");
        } else if (resp.isSuccess()) {
            Logger.debug("[Request] success, code " + resp.code);
        } else {
            Logger.warn("[Request] failed, code " + resp.code);
        }
    }
}
