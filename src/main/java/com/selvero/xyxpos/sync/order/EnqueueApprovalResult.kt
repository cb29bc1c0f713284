/*
 * Sends the terminal outcome of an order-audit batch to one target device. After confirming that
 * the shop scope is unchanged, it asks the recovery policy whether this source should be enqueued
 * given the local serial, and if not it returns an empty result without sending. Otherwise it
 * builds a JSON body around a terminal snapshot of the batch and dispatches it as an
 * ORDER_AUDIT_RESULT to that single target, then logs and returns the result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult

import org.json.JSONObject

/**
 * 构造审核结果 payload 并发送给目标设备，等待投递结果。
 */
suspend fun OrderSyncTaskService.enqueueApprovalResult(
    expectedShopToken: ShopDataScopeToken,
    targetSn: String?,
    terminalStatus: OrderApprovalStatus,
    detailId: Long,
    database: CoreRoomDatabase,
    auditorName: String,
    orderId: Long?,
    approved: Boolean,
    reason: String?
): BusinessMessageDispatchResult {
    ShopDataScope.requireUnchanged(expectedShopToken)
    val currentDeviceSn = OrderSyncBridge.currentLocalSn()
    // A skipped send returns an empty messageId and empty success, failed and target lists, so
    // callers see zero deliveries rather than an exception.
    if (!AuditResultRecoveryPolicy.shouldEnqueueForSource(sourceSn = targetSn, localSn = currentDeviceSn)) {
        return BusinessMessageDispatchResult(
            messageId = "",
            successSns = emptyList(),
            failedSns = emptyList(),
            targetSns = emptyList()
        )
    }
    // The terminal check comes after the policy check, so a non-terminal status throws only when a
    // send would actually happen.
    require(terminalStatus.isTerminal) { "审核结果终态无效: $terminalStatus" }
    // The approved field is taken from the status, not from the approved parameter, which appears
    // only in the log. A null orderId is left out, because JSONObject.put with a null value
    // removes the key.
    val payload = JSONObject()
        .put("detailId", detailId)
        .put(
            "detailSnapshot",
            OrderSyncTaskService.encodeApprovalTerminalSnapshot(
                database,
                detailId,
                expectedShopToken,
                terminalStatus
            )
        )
        .put("approved", terminalStatus.approved)
        .put("status", terminalStatus.name)
        .put("auditorName", auditorName)
        .put("orderId", orderId)
        .apply {
            // A null or blank reason leaves the reason key out entirely instead of writing an
            // empty value.
            if (!reason.isNullOrBlank()) put("reason", reason)
        }
        .toString()
    // requireNotNull throws an IllegalArgumentException if targetSn is still null here. The key
    // approval_result_<detailId> differs from the request's key, and no sourceRequest is passed
    // on.
    val result = OrderSyncTaskService.dispatchBusinessMessage(
        type = BusinessMessageType.ORDER_AUDIT_RESULT,
        body = payload,
        orderId = orderId,
        businessKey = "approval_result_$detailId",
        targetSns = setOf(requireNotNull(targetSn)),
        shopId = expectedShopToken.shopId,
        expectedShopToken = expectedShopToken,
        database = database
    )
    CoreLogger.i(
        "OrderSyncTaskService",
        "审核结果发送 detailId=$detailId status=${terminalStatus} approved=${approved} target=${targetSn}"
    )
    return result
}
