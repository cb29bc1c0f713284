/*
 * Rules for merging a backend desk snapshot into local desk records: keep a pending-cleanup flow
 * status, and reject snapshots that move an existing opening record.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderType

internal object BackendDeskProjectionPolicy {
    /**
     * A null status also counts here; only TO_BE_CLEANED flow on a record whose status isn't false
     * overrides bound's flow status.
     */
    fun preservePendingCleanup(
        normalized: DeskRecordEntity,
        bound: DeskRecordEntity,
    ): DeskRecordEntity =
        if (
            normalized.status != false &&
            normalized.deskFlowStatus == DeskLifecycleStatus.TO_BE_CLEANED.storageValue
        ) {
            bound.copy(deskFlowStatus = DeskLifecycleStatus.TO_BE_CLEANED.storageValue)
        } else {
            bound
        }

    fun requireStableParent(
        existingRecordId: Long?,
        existingDeskId: Long?,
        incomingRecordId: Long?,
        incomingDeskId: Long?,
        orderType: OrderType,
    ) {
        // With no local record there is nothing to compare, so any incoming parent passes.
        val recordId = existingRecordId ?: return
        require(recordId == incomingRecordId) {
            "后台开台记录主键与本地记录不一致 existing=$recordId incoming=$incomingRecordId"
        }
        if (orderType == OrderType.DINE_IN) {
            // Dine-in needs a positive local desk id equal to the incoming one; other order types
            // only need equal ids, including both null.
            val deskId = requireNotNull(existingDeskId?.takeIf { it > 0 }) {
                "本地开台记录缺少可验证父桌台 recordId=$recordId"
            }
            require(deskId == incomingDeskId) {
                "后台快照不能跨桌改挂开台记录 recordId=$recordId existingDeskId=$deskId incomingDeskId=$incomingDeskId"
            }
        } else {
            require(existingDeskId == incomingDeskId) {
                "后台快照不能改变无桌订单桌台绑定 recordId=$recordId existingDeskId=$existingDeskId incomingDeskId=$incomingDeskId"
            }
        }
    }
}
