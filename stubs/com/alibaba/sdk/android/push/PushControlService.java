// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry here
// serves: reports whether the push channel is up.
package com.alibaba.sdk.android.push;

public interface PushControlService {
    boolean isConnected();
}
