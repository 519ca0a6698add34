// Stand-in for the game platform SDK (not served).
package com.veltevio.sdk.access;

// mErrCode 0: paid.
public class GPPayResult {
    public int mErrCode;
}
