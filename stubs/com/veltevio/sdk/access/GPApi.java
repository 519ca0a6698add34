// Stand-in for the game platform SDK (not served).
package com.veltevio.sdk.access;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

// Signs every player in, never takes payment unless a test calls setPaid, keeps the last data it was given.
public class GPApi implements IGPApi {

    public GPSDKPlayerInfo lastPlayerInfo;
    public GPSDKGamePayment lastPayment;
    private boolean paid;
    private IGPSDKInnerEventObserver observer;
    private String uin;
    private String token;

    // For tests only.
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    // As the platform's account menu would.
    public void logout() {
        uin = null;
        token = null;
        observer.onSdkLogout();
    }

    @Override
    public void setLogOpen(boolean open) {
    }

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver observer) {
        this.observer = observer;
    }

    @Override
    public void initSdk(Activity activity, String appId, String appKey, IGPSDKInitObsv obsv) {
        GPSDKInitResult result = new GPSDKInitResult();
        result.mInitErrCode = 0;
        obsv.onInitFinish(result);
    }

    @Override
    public void login(Context context, IGPUserObsv obsv) {
        uin = "10001";
        token = UUID.randomUUID().toString();
        GPUserResult result = new GPUserResult();
        result.mErrCode = 0;
        obsv.onFinish(result);
    }

    @Override
    public String getLoginUin() {
        return uin;
    }

    @Override
    public String getLoginToken() {
        return token;
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        lastPlayerInfo = info;
        GPUploadPlayerInfoResult result = new GPUploadPlayerInfoResult();
        result.mResultCode = 0;
        obsv.onUploadFinish(result);
    }

    @Override
    public void buy(GPSDKGamePayment payment, IGPPayObsv obsv) {
        lastPayment = payment;
        GPPayResult result = new GPPayResult();
        result.mErrCode = paid ? 0 : -1;
        obsv.onPayFinish(result);
    }

    @Override
    public void exit(IGPExitObsv obsv) {
        GPExitResult result = new GPExitResult();
        result.mResultCode = 1;
        obsv.onExitFinish(result);
    }
}
