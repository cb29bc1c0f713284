/*
 * Checks that a persisted upload task agrees with its request payload and with its frozen success
 * boundary, and decides whether an upload failure should end the current round. The identity check
 * compares four fields directly. The boundary check verifies ownership, type and receipt, then
 * parses the boundary's JSON process list and order-revision map and returns the map. The round
 * decision walks the failure's cause chain for cancellation or a backend rejection before
 * deferring to the retry rule.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

object OrderProcessUploadQueuePolicy {

    /**
     * shopId defaults to the task's own deptId, so callers that omit it effectively check only
     * process, order and record ids; any mismatch throws IllegalArgumentException.
     */
    fun requirePayloadIdentity(
        task: OrderProcessUploadTaskEntity,
        processId: Long,
        orderId: Long?,
        recordId: Long?,
        shopId: Long = task.deptId
    ) {
        require(
            processId == task.processId &&
                orderId == task.orderId &&
                recordId == task.recordId &&
                shopId == task.deptId
        ) { "流程请求身份与持久责任不一致" }
    }

    /**
     * Returns order id to required revision; every validation failure surfaces as
     * IllegalArgumentException rather than a null or empty result.
     */
    fun requiredOrderRevisions(
        task: OrderProcessUploadTaskEntity,
        boundary: OrderProcessUploadBoundaryEntity
    ): Map<Long, Int> {
        require(
            task.deptId == boundary.deptId &&
                task.boundaryId == boundary.boundaryId &&
                task.boundaryType == boundary.boundaryType &&
                task.ownerSn == boundary.ownerSn
        ) { "流程责任与成功边界归属不一致" }
        require(
            boundary.boundaryType in setOf("SETTLE", "CANCEL_ORDER", "RETURN_ORDER", "DESK_CLOSED") &&
                boundary.businessReceipt.isNotBlank()
        ) { "流程缺少有效业务成功凭据" }
        // Each element goes through toString, so numeric values and numeric strings are both
        // accepted; a null or non-numeric element throws.
        val processIds = JSON.parseArray(boundary.processIdsJson)
            ?.map { (it?.toString()?.toLongOrNull()) ?: throw IllegalArgumentException("流程边界事件身份无效") }
            ?: throw IllegalArgumentException("流程成功边界缺少事件清单")
        // For example, [3, 7] with task processId 7 passes, while [5, 5] fails on duplicates and
        // [3, 8] fails on membership.
        require(processIds.all { it > 0 } && processIds.distinct().size == processIds.size && task.processId in processIds) {
            "流程不属于边界冻结的事件清单"
        }
        // Keys must parse as Long and values as Int, for example {"12": 4} becomes 12 to 4.
        val revisions = JSON.parseObject(boundary.requiredOrderRevisionsJson)
            ?.entries?.associate { entry ->
                val id = entry.key.toLongOrNull() ?: throw IllegalArgumentException("流程依赖订单身份无效")
                val revision = entry.value?.toString()?.toIntOrNull() ?: throw IllegalArgumentException("流程依赖订单版本无效")
                id to revision
            }
            ?: throw IllegalArgumentException("流程成功边界缺少订单版本")
        if (boundary.boundaryType == "DESK_CLOSED") {
            // A desk-closed boundary carries no order dependencies; a task with recordId null is
            // treated as 0 and rejected.
            require(revisions.isEmpty() && task.orderId == null && (task.recordId ?: 0L) > 0L) {
                "空桌关闭流程必须仅关联真实开桌记录"
            }
            return revisions
        }
        require(
            revisions.isNotEmpty() &&
                revisions.all { (orderId, revision) -> orderId > 0 && revision >= 0 }
        ) { "流程成功边界没有有效订单依赖" }
        val taskOrderId = task.orderId
        // A task without an orderId skips this membership check.
        require(taskOrderId == null || revisions.containsKey(taskOrderId)) { "流程原始订单缺少成功边界依赖" }
        return revisions
    }

    fun shouldEndRound(failure: Exception): Boolean {
        // The identity-based set stops the loop if a cause chain refers back to an exception
        // already visited.
        val inspected = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = failure
        while (current != null && inspected.add(current)) {
            // 协程取消直接向上传播，不按业务拒绝处理。
            if (current is CancellationException) {
                throw current
            }
            // Matches anywhere in the chain, so an outer exception wrapping a business-rejected
            // CoreNetworkException still ends the round.
            if (current is CoreNetworkException && (current.requestRejected || current.errorType == CoreNetworkErrorType.BUSINESS)) {
                return true
            }
            current = current.cause
        }
        // Ending the round is the inverse of the retry check run on the original outermost
        // failure.
        return !canRetryBackendProjectionFailure(failure)
    }

}
