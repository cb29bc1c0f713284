// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry here
// serves: the callback every push-service call answers through.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
