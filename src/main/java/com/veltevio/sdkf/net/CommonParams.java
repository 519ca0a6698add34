/*
 * One process-wide map that can be read from any thread; Request URL-encodes every entry and
 * appends it to the query string.
 */
package com.veltevio.sdkf.net;

import java.util.concurrent.ConcurrentHashMap;

// The params sent with every request.
public class CommonParams extends ConcurrentHashMap<String, String> {

    private static final CommonParams instance = new CommonParams();

    public static CommonParams getInstance() {
        return instance;
    }
}
