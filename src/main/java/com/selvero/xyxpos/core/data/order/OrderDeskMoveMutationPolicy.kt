/*
 * Validates moving an open-desk record and its whole order group to another desk, then builds the
 * changed copies without saving them. Each check throws IllegalArgumentException on failure. The
 * checks cover keys, shop ownership, source/target consistency and group membership. After that,
 * the source desk becomes empty, the target takes the given status, the record is re-keyed to
 * targetRecordId, and every order is repointed with a new revision. All four results are returned
 * together in one OrderDeskMoveMutation.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum

object OrderDeskMoveMutationPolicy {
    fun build(
        selectedOrderId: Long,
        relatedOrders: List<OrderInfoEntity>,
        deskRecord: DeskRecordEntity,
        sourceDesk: DeskInfoEntity,
        targetDesk: DeskInfoEntity,
        targetUseStatus: DeskStatusEnum,
        shopId: Long,
        updateTime: String,
        targetRecordId: Long,
        operatorName: String = "local",
    ): OrderDeskMoveMutation {
        val deskRecordId = requireNotNull(deskRecord.id) { "移桌开桌记录缺少主键" }
        val sourceDeskId = requireNotNull(deskRecord.deskId) { "移桌开桌记录缺少源桌台" }
        // The moved record needs a fresh positive key distinct from the current one, so the old
        // record is not overwritten; this check has no custom message.
        require(targetRecordId > 0L && targetRecordId != deskRecordId)
        val targetAreaId = requireNotNull(targetDesk.areaId) { "移桌目标桌台缺少区域" }
        require(sourceDesk.id == sourceDeskId) { "移桌源桌台与开桌记录不一致" }
        require(sourceDesk.deptId == shopId && targetDesk.deptId == shopId && deskRecord.deptId == shopId) {
            "移桌数据不属于当前店铺"
        }
        require(sourceDeskId != targetDesk.id) { "移桌源桌台与目标桌台相同" }
        require(relatedOrders.isNotEmpty()) { "移桌开桌记录未关联订单" }
        // Ensures the fallback order chosen below is always a group member.
        require(relatedOrders.any { it.id == selectedOrderId }) { "移桌订单不属于当前开桌记录" }
        require(relatedOrders.all { it.deskRecordId == deskRecordId && it.deptId == shopId }) {
            "移桌订单组关联不完整"
        }

        // Orders with a null id drop out of this set. For example, if the record's orderId is 7,
        // the group ids are {5, 6} and the selected id is 5, the target order becomes 5.
        val relatedOrderIds = relatedOrders.mapNotNull { it.id }.toSet()
        // Prefer the desk record's own order when it belongs to the group.
        val targetOrderId = deskRecord.orderId?.takeIf { it in relatedOrderIds } ?: selectedOrderId
        val clearedSourceDesk = sourceDesk.copy(
            useStatus = DeskStatusEnum.EMPTY.remoteValue,
        )
        val occupiedTargetDesk = targetDesk.copy(
            useStatus = targetUseStatus.remoteValue,
        )
        // createTime is reset to the move time, so the re-keyed record appears newly created.
        val movedRecord = deskRecord.copy(
            id = targetRecordId,
            deskId = targetDesk.id,
            orderId = targetOrderId,
            updateTime = updateTime,
            updateBy = operatorName,
            createTime = updateTime,
        )
        // Every order in the group moves together and gets a new revision.
        val movedOrders = relatedOrders.map { order ->
            order.copy(
                deskRecordId = targetRecordId,
                deskId = targetDesk.id,
                deskAreaId = targetAreaId,
                revision = nextOrderRevision(order.revision),
                updateBy = operatorName,
                updateTime = updateTime,
            )
        }
        return OrderDeskMoveMutation(
            sourceDesk = clearedSourceDesk,
            targetDesk = occupiedTargetDesk,
            deskRecord = movedRecord,
            orders = movedOrders,
        )
    }
}
