// Stand-in for the game platform SDK (not served).
package com.veltevio.sdk.access;

import android.content.Context;

public class GPApiFactory {

    private static final GPApi api = new GPApi();

    public static void getGPApiForMarshmellow(Context context, Callback callback) {
        callback.onCallBack(api);
    }
}
