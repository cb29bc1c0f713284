/*
 * Validates one batch's terminal approval status and records it as an ORDER_AUDIT_STATUS_CHANGED
 * business message within the caller's shop scope. The JSON body embeds a snapshot of the batch,
 * encoded against the same shop token. dispatchBusinessMessage stores it under the key
 * approval_status_<detailId>. The stale audit request relay for that batch and order is retired
 * only after a result with a non-blank message id. Otherwise an exception is thrown and the relay
 * is left in place.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult
import org.json.JSONObject

/**
 * 校验审核终态并作为可靠业务消息入队，未能可靠入账时抛出异常。
 */
internal class EnqueueApprovalStatusChanged(
    private val expectedShopToken: ShopDataScopeToken,
    private val detailId: Long,
    private val orderId: Long,
    private val terminalStatus: OrderApprovalStatus,
    private val database: CoreRoomDatabase,
    private val auditorName: String,
    private val backendApproval: Boolean,
    private val approved: Boolean,
    private val reason: String?,
) {
    suspend fun enqueue(): BusinessMessageDispatchResult {
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(detailId > 0) { "审核终态缺少有效批次 ID" }
        require(orderId > 0) { "审核终态缺少有效订单 ID" }
        // Non-terminal statuses are rejected here, so a pending state cannot be dispatched as a
        // final result.
        require(terminalStatus.isTerminal) { "审核终态无效: $terminalStatus" }
        // The approved field is taken from terminalStatus, not from the approved constructor
        // value, which only reaches the log line.
        val stableBody = JSONObject()
            .put("detailId", detailId)
            .put(
                "detailSnapshot",
                OrderSyncTaskService.encodeApprovalTerminalSnapshot(
                    database = database,
                    detailId = detailId,
                    expectedShopToken = expectedShopToken,
                    terminalStatus = terminalStatus,
                )
            )
            .put("approved", terminalStatus.approved)
            .put("status", terminalStatus.name)
            .put("auditorName", auditorName)
            .put("orderId", orderId)
            .put("backendApproval", backendApproval)
        // A null or blank reason omits the key entirely, so both produce the same body.
        if (!reason.isNullOrBlank()) stableBody.put("reason", reason)
        val body = stableBody.toString()
        val currentShop = expectedShopToken
        val dispatchResult = OrderSyncTaskService.dispatchBusinessMessage(
            type = BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED,
            body = body,
            orderId = orderId,
            businessKey = "approval_status_$detailId",
            shopId = currentShop.shopId,
            expectedShopToken = currentShop,
            database = database,
        )
        // A blank id means the message was not recorded. Throwing here skips relay retirement and
        // puts the full body and result into the error text.
        check(dispatchResult.messageId.isNotBlank()) {
            "审核终态消息未可靠入账 detailId=$detailId status=$terminalStatus body=$body result=$dispatchResult"
        }
        OrderSyncTaskService.retireStaleOrderAuditRequestRelay(
            database = database,
            expectedShopToken = currentShop,
            targetShopId = currentShop.shopId,
            detailId = detailId,
            orderId = orderId,
        )
        CoreLogger.i(
            "OrderSyncTaskService",
            "同店审核终态已入队 detailId=$detailId status=$terminalStatus approved=$approved"
        )
        return dispatchResult
    }
}
