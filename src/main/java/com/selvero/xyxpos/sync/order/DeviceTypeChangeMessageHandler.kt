/*
 * Applies a peer's device-type change on the current host and answers the sender. Before applying,
 * it checks the received shop token and sync manager, the host role, a target of exactly this
 * host, a sender that is not relayed, and the sender's shop. Whether the change succeeds or fails,
 * a DEVICE_TYPE_CHANGE_RESULT reply goes back to the sender alone. A reply that is not delivered
 * is logged and thrown; otherwise relay of the original message is suppressed.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import java.util.concurrent.CancellationException

internal object DeviceTypeChangeMessageHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // The token and sync manager are taken from the message as recorded on receipt; if either
        // is missing, an IllegalArgumentException is thrown.
        val token = requireNotNull(message.receivedShopScopeToken) {
            "DEVICE_TYPE_RECEIVE_TOKEN_MISSING message=$message"
        }
        check(message.shopId == token.shopId) { "设备用途请求店铺不匹配" }
        val capturedSyncManager = requireNotNull(message.receivedSyncManager) {
            "DEVICE_TYPE_RECEIVE_RUNTIME_MISSING message=$message"
        }
        val requestContext = OrderSyncTaskService.deviceTypeChangeSource(
            capturedSyncManager,
            token,
        )
        requestContext.requireCurrent()
        val localProfile = checkNotNull(capturedSyncManager.latestRoleDecision)
            .localProfile
        // isHost is compared with true, so a null value also rejects the request.
        check(localProfile.isHost == true) { "只有当前主机可以接收设备用途修改" }
        // The target set must be exactly this host's serial number; a broadcast or a set with
        // several targets fails.
        check(message.targetSns == setOf(localProfile.sn)) { "设备用途请求目标无效" }
        check(message.receivedFromSn == message.sourceSn) { "设备用途请求禁止中继或冒用来源" }
        // The sender must be exactly one known business peer.
        val source = capturedSyncManager.businessPeers.single {
            it.profile.sn == message.sourceSn
        }
        check(source.profile.shopId == token.shopId) { "设备用途来源店铺不匹配" }
        // Failures are reported back to the sender; cancellation still propagates.
        val result = try {
            CoreCurrentDeviceTypeManager.applyPeerTypeChange(
                message.sourceSn,
                message.body,
                token,
                requestContext::requireCurrent,
            )
            Result.success(Unit)
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            Result.failure(failure)
        }
        // A failed apply is only logged here; the sender learns of it through the success flag in
        // the reply.
        result.exceptionOrNull()?.let {
            CoreLogger.e(
                "OrderSyncTaskService",
                "主机保存设备用途失败 message=$message",
                it,
            )
        }
        // This is checked again before replying, so no result is sent for a request that is no
        // longer current.
        requestContext.requireCurrent()
        val reply = OrderSyncTaskService.businessMessageManager
            .buildMessage(
                type = BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT,
                body = JSONObject()
                    .fluentPut(
                        "requestId",
                        JSON.parseObject(message.body).getString("requestId"),
                    )
                    .fluentPut("requestMessageId", message.messageId)
                    .fluentPut("masterSinceMillis", localProfile.masterSinceMillis)
                    .fluentPut("success", result.isSuccess)
                    .toJSONString(),
                targetSns = setOf(message.sourceSn),
            )
        val sendResult = OrderSyncTaskService.businessMessageManager.dispatch(
            reply,
            token,
            requestContext,
        )
        if (!sendResult.isAllSuccess()) {
            val cause = IllegalStateException(
                "DEVICE_TYPE_REPLY_DELIVERY_FAILED token=$token " +
                    "originalRequest=$message reply=$reply result=$sendResult",
            )
            CoreLogger.e("OrderSyncTaskService", "设备用途结果未送达", cause)
            throw cause
        }
        // This is set only after a fully delivered reply, so a thrown failure leaves relay
        // behaviour unchanged.
        message.suppressRelayAfterLocalHandling = true
    }
}
