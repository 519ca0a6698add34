// Stand-in for the game platform SDK (not served).
package com.veltevio.sdk.access;

public interface IGPSDKInnerEventObserver {
    void onSdkLogout();

    void onSdkSwitchAccount();
}
