// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry here
// serves. A push service kept in this process: init, then register (gives a device id and brings the
// channel up), bind/unbind an account and tags. Every call answers its callback at once on the
// calling thread. Calls before init, or binds before register, fail with code "NOT_INIT" /
// "NOT_REGISTERED". The channel reports connected once registered. No message ever arrives by itself
// (see MessageReceiver).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.PushControlService;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public final class PushServiceFactory {

    private static final LocalPushService SERVICE = new LocalPushService();

    private PushServiceFactory() {
    }

    public static void init(Context context) {
        synchronized (SERVICE) {
            SERVICE.initialised = true;
        }
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }

    public static PushControlService getPushControlService() {
        return SERVICE;
    }

    private static final class LocalPushService implements CloudPushService, PushControlService {
        private boolean initialised;
        private String deviceId;
        private String account;
        private final Set<String> tags = new LinkedHashSet<>();

        @Override
        public void register(Context context, CommonCallback callback) {
            String id;
            synchronized (this) {
                if (!initialised) {
                    id = null;
                } else {
                    if (deviceId == null) {
                        deviceId = UUID.randomUUID().toString().replace("-", "");
                    }
                    id = deviceId;
                }
            }
            if (id == null) {
                callback.onFailed("NOT_INIT", "PushServiceFactory.init has not been called");
            } else {
                callback.onSuccess(id);
            }
        }

        @Override
        public synchronized String getDeviceId() {
            return deviceId;
        }

        @Override
        public synchronized boolean isConnected() {
            return deviceId != null;
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            if (account == null || account.isEmpty()) {
                callback.onFailed("INVALID_PARAM", "account is empty");
                return;
            }
            answer(callback, () -> this.account = account);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            answer(callback, () -> account = null);
        }

        @Override
        public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
            if (tags == null || tags.length == 0) {
                callback.onFailed("INVALID_PARAM", "no tags");
                return;
            }
            answer(callback, () -> Collections.addAll(this.tags, tags));
        }

        @Override
        public void unbindTag(int target, String[] tags, String alias, CommonCallback callback) {
            if (tags == null || tags.length == 0) {
                callback.onFailed("INVALID_PARAM", "no tags");
                return;
            }
            answer(callback, () -> this.tags.removeAll(Arrays.asList(tags)));
        }

        /** Applies the change when registered, then answers outside the lock. */
        private void answer(CommonCallback callback, Runnable change) {
            boolean registered;
            synchronized (this) {
                registered = deviceId != null;
                if (registered) {
                    change.run();
                }
            }
            if (registered) {
                callback.onSuccess("success");
            } else {
                callback.onFailed("NOT_REGISTERED", "push service is not registered");
            }
        }
    }
}
