// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry here
// serves: the push service the app registers with and binds its account and shop tag on.
package com.alibaba.sdk.android.push;

import android.content.Context;

public interface CloudPushService {
    /** Registers this device; answers with the device id. */
    void register(Context context, CommonCallback callback);

    /** The id given at registration, or null before it. */
    String getDeviceId();

    void bindAccount(String account, CommonCallback callback);

    void unbindAccount(CommonCallback callback);

    /** target 1 binds the tags to this device. */
    void bindTag(int target, String[] tags, String alias, CommonCallback callback);

    void unbindTag(int target, String[] tags, String alias, CommonCallback callback);
}
