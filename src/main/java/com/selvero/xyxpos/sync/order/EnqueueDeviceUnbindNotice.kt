/*
 * Puts a device unbind notice into the reliable message outbox for another device, unless the
 * target is this device. The message id is derived from the notice's request id, so a repeated
 * call finds the existing outbox row. It verifies that the row describes exactly the same notice,
 * source and target, then persists that decoded message again instead of building a new one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.sync.message.BusinessMessageCodec

/**
 * 将发往目标设备的解绑通知写入可靠消息队列；已存在的同 ID 消息必须与本次通知一致。
 */
internal class EnqueueDeviceUnbindNotice(
    private val expectedShopToken: ShopDataScopeToken,
    private val notice: CoreDeviceUnbindNotice,
) {
    suspend fun enqueue() {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A notice for another shop, or one missing a target serial or request id, fails with
        // IllegalArgumentException.
        require(
            notice.shopId == expectedShopToken.shopId &&
                    !notice.targetSn.isNullOrBlank() &&
                    !notice.requestId.isNullOrBlank()
        )
        // 目标就是本机时无需入队
        if (notice.targetSn == OrderSyncTaskService.currentLocalSn()) return

        // For request id r1 this yields device_unbind_r1, which is also used as the business key.
        val messageId = "device_unbind_${notice.requestId}"
        val database = CoreDatabaseManager.database
        val existing = database.syncLedgerDao().getOutbox(messageId)
        // Any mismatch with the stored row throws rather than persisting over a message that
        // belongs to a different notice.
        val message = existing?.let {
            val decoded = BusinessMessageCodec.decode(it.payloadJson, notice.shopId)
            check(
                it.shopId == notice.shopId &&
                        it.eventType == "DEVICE_UNBOUND" &&
                        decoded.type == BusinessMessageType.DEVICE_UNBOUND &&
                        decoded.sourceSn == OrderSyncTaskService.currentLocalSn() &&
                        decoded.targetSns == setOf(notice.targetSn) &&
                        CoreDeviceUnbindNotice.decode(decoded.body) == notice
            ) {
                "解绑通知责任身份冲突 notice=$notice event=$it"
            }
            decoded
        } ?: OrderSyncTaskService.businessMessageManager.buildMessage(
            type = BusinessMessageType.DEVICE_UNBOUND,
            messageId = messageId,
            body = notice.toJson().toString(),
            businessKey = "device_unbind_${notice.requestId}",
            targetSns = setOf(notice.targetSn),
        )
        // Checked again after the outbox read and decode, so a shop switch in between stops the
        // write.
        ShopDataScope.requireUnchanged(expectedShopToken)
        OrderSyncTaskService.businessMessageManager.persistReliableMessage(
            database = database,
            message = message,
            expectedShopToken = expectedShopToken,
        )
    }
}
