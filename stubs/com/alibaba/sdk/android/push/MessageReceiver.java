// Stand-in for the Alibaba Cloud push SDK (com.alibaba.sdk.android.push), which no registry here
// serves: the receiver pushed messages come to. Nothing is pushed by itself; a run sends a message by
// broadcasting an intent to the receiver with the extras "title" and "content", which arrive at
// onMessage. The notification callbacks are there for subclasses to override; nothing calls them.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_CONTENT)) {
            return;
        }
        onMessage(context, new CPushMessage(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_CONTENT)));
    }

    protected abstract void onMessage(Context context, CPushMessage message);

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }

    protected boolean showNotificationNow(Context context, Map<String, String> map) {
        return true;
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
    }
}
