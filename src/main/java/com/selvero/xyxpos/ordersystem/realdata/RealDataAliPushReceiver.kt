/*
 * Handles Alibaba Cloud push callbacks, where only onMessage acts and the notification callbacks
 * just log. onMessage resolves the device's push role before logging anything about the payload.
 * It drops the message when that role does not allow the cloud listener; otherwise it logs a
 * one-line preview and hands the raw text to the dispatcher with trigger "ali_push".
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 阿里云推送接收器。
 *
 * 按本机角色过滤后，将消息交给 RealDataPushMessageDispatcher 分发。
 */
class RealDataAliPushReceiver : MessageReceiver() {

    override fun onMessage(context: Context?, message: CPushMessage?) {
        // Without a context neither the role nor the dispatch can be resolved, so the message is
        // dropped. The application context is used for everything after this point.
        if (context == null) return
        val appContext = context.applicationContext ?: return
        // A null message or null content becomes an empty payload, which is still dispatched; the
        // dispatcher's result decides whether it counts as handled.
        val rawPayload = message?.content.orEmpty()
        val pushAccess = BackendPushRolePolicy.resolve(appContext)
        if (!pushAccess.allowsCloudListener) {
            CoreLogger.i(
                tag = TAG,
                message = "ignore ali push because local isHost is not eligible " +
                    "deviceType=${pushAccess.deviceType} isHost=${pushAccess.isHost}",
            )
            return
        }

        val title = message?.title.orEmpty()
        // Size is logged in UTF-8 bytes, not characters, so a single Chinese character counts as 3
        // bytes.
        val payloadBytes = rawPayload.toByteArray(Charsets.UTF_8).size
        CoreLogger.i(
            tag = TAG,
            message = "ali push raw message title=$title bytes=$payloadBytes content=${toPushLogPreview(rawPayload)}",
        )

        val handled = RealDataPushMessageDispatcher.handle(
            context = appContext,
            payload = rawPayload,
            trigger = "ali_push",
        )
        // handled is only logged, and the receiver takes no other action on its value.
        CoreLogger.i(
            tag = TAG,
            message = "ali push message received " +
                "title=$title handled=$handled",
        )
    }

    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?,
    ) {
        // Summary and extras go through the preview, so long or multi-line values stay on one
        // bounded log line.
        CoreLogger.i(
            tag = TAG,
            message = "ali push notification received title=${title.orEmpty()} summary=${toPushLogPreview(summary.orEmpty())} extras=${toPushLogPreview(extraMap.orEmpty().toString())}",
        )
    }

    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        // title is interpolated as it is, so a null title prints as "null".
        CoreLogger.i(
            tag = TAG,
            message = "ali push notification opened title=$title",
        )
    }

    override fun onNotificationClickedWithNoAction(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        CoreLogger.i(
            tag = TAG,
            message = "ali push notification clicked without action title=$title",
        )
    }

    override fun onNotificationRemoved(
        context: Context?,
        messageId: String?,
    ) {
        CoreLogger.i(
            tag = TAG,
            message = "ali push notification removed messageId=$messageId",
        )
    }

    override fun showNotificationNow(
        context: Context?,
        map: Map<String, String>?,
    ): Boolean = false

    override fun onNotificationReceivedInApp(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: Map<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?,
    ) {
        CoreLogger.i(
            tag = TAG,
            message = "ali push in-app notification title=${title.orEmpty()} summary=${toPushLogPreview(summary.orEmpty())} " +
                "extras=${toPushLogPreview(extraMap.orEmpty().toString())} openType=$openType openActivity=${openActivity.orEmpty()} openUrl=${openUrl.orEmpty()}",
        )
    }

    private companion object {
        private const val TAG = "RealDataAliPushReceiver"
        /**
         * Maximum number of characters kept in a log preview before truncation.
         */
        private const val PUSH_PAYLOAD_LOG_LIMIT = 1000
    }

    /**
     * Replaces CR and LF with spaces so each entry stays on one log line, then keeps the first
     * 1000 characters. A 1500-character text logs 1000 characters followed by
     * ...(truncated,total=1500). The replacements are one-for-one, so the total equals the input
     * length.
     */
    private fun toPushLogPreview(text: String): String {
        val normalized = text.replace('\n', ' ').replace('\r', ' ')
        return if (normalized.length <= PUSH_PAYLOAD_LOG_LIMIT) {
            normalized
        } else {
            normalized.take(PUSH_PAYLOAD_LOG_LIMIT) +
                "...(truncated,total=${normalized.length})"
        }
    }
}
