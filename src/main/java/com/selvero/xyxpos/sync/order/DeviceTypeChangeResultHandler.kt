/*
 * Completes a local wait for a device-type change using a peer's reply message. It parses the JSON
 * body and builds a DeviceTypeChangeWaitKey from the receiving manager, the shop-scope token and
 * the requestMessageId. It then looks up the pending entry in
 * OrderSyncTaskService.pendingDeviceTypeChanges and checks every identity field against it. Only a
 * full match, whose original request is still current and which no differing elected master
 * contradicts, settles the pending completion. A reply with success=false settles it
 * exceptionally. After the checks, the message is marked so it is not relayed.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageEndpoint
import com.selvero.xyxpos.sync.message.BusinessMessageHandler

/**
 * 处理对端的设备用途回执；这里只唤醒本机请求方，不把回执转发出去。
 */
internal data object DeviceTypeChangeResultHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val body = JSON.parseObject(message.body)
        val currentToken = message.receivedShopScopeToken
        val currentManager = message.receivedSyncManager
        val requestId = body["requestId"] as? String
        val requestMessageId = body["requestMessageId"] as? String
        val succeeded = body["success"] as? Boolean
        // fastjson gives Int for small integers and Long for large ones, for example 3000000000
        // exceeds Int range. Both are widened to Long, and any other type becomes null, which
        // fails the match below.
        val masterSinceMillis = when (val raw = body["masterSinceMillis"]) {
            is Long -> raw
            is Int -> raw.toLong()
            else -> null
        }
        // A missing token or manager, or a blank requestMessageId, leaves key null. No pending
        // entry is then looked up, and the reply is ignored.
        val key = if (
            currentToken == null ||
            currentManager == null ||
            requestMessageId.isNullOrBlank()
        ) {
            null
        } else {
            DeviceTypeChangeWaitKey(
                manager = currentManager,
                token = currentToken,
                requestMessageId = requestMessageId
            )
        }
        val pending = key?.let { OrderSyncTaskService.pendingDeviceTypeChanges[it] }
        // Every clause must hold. The reply must come from the recorded master over POS, and
        // directly from that source. It must echo the pending requestId and an equal non-negative
        // masterSinceMillis. targetSns must equal exactly {localSn}, so a reply addressed to
        // {localSn, otherSn} fails.
        val identityMatched = key != null &&
            pending != null &&
            currentToken != null &&
            succeeded != null &&
            message.shopId == currentToken.shopId &&
            requestId == pending.requestId &&
            masterSinceMillis != null &&
            masterSinceMillis >= 0L &&
            masterSinceMillis == pending.masterSinceMillis &&
            message.sourceSn == pending.masterSn &&
            message.sourceEndpoint == BusinessMessageEndpoint.POS &&
            message.receivedFromSn == message.sourceSn &&
            message.targetSns == setOf(pending.localSn)
        if (!identityMatched) {
            CoreLogger.w("OrderSyncTaskService", "忽略设备用途回执身份/结果不匹配 key=$key pending=$pending message=$message")
        } else {
            try {
                // Throws when the originating request is no longer current. The catch below then
                // fails the wait with that same error.
                pending.origin.requireCurrent()
                val selectedMaster = key.manager.latestRoleDecision?.selectedMasterPeer?.profile
                // 尚无主机选举结果时直接按回执结果完成等待
                if (selectedMaster != null && (
                    selectedMaster.sn != pending.masterSn ||
                    selectedMaster.shopId != key.token.shopId ||
                    selectedMaster.isHost != true ||
                    selectedMaster.masterSinceMillis != pending.masterSinceMillis
                )) {
                    // If an elected master differs in sn, shop, host flag or masterSinceMillis,
                    // the reply is only logged, and the pending completion is left unsettled.
                    CoreLogger.w(
                        "OrderSyncTaskService",
                        "忽略设备用途回执主机已变化 pending=$pending selectedMaster=$selectedMaster message=$message"
                    )
                } else if (succeeded) {
                    pending.completion.complete(Unit)
                } else {
                    // The outer message stays generic, while the cause carries the pending entry
                    // and the message for diagnosis.
                    pending.completion.completeExceptionally(
                        IllegalStateException(
                            "主机保存设备用途失败",
                            IllegalStateException("DEVICE_TYPE_RESULT_FAILED pending=$pending message=$message")
                        )
                    )
                }
            } catch (error: Exception) {
                CoreLogger.e("OrderSyncTaskService", "设备用途回执原请求已失效 pending=$pending message=$message", error)
                pending.completion.completeExceptionally(error)
            }
        }
        // 命令回执只用于完成本机设备用途等待，不允许转发留到对端处理。
        message.suppressRelayAfterLocalHandling = true
    }
}
