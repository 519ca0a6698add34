/*
 * Holds an HTTP status code; isSuccess is true only for codes 200 to 299.
 */
package com.veltevio.sdkf.net;

public class Response {

    final int code;

    Response(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }
}
