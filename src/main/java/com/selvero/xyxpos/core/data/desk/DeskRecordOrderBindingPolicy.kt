/*
 * Reconciles desk records with the orders bound to them. normalizeIncoming merges an incoming
 * record into the stored one so that an active order binding survives an update that carries no
 * order id. resolveUseStatus chooses the desk status to report from an incoming status and a
 * record. repairFromOrders rebinds an active record to a local in-progress order that points at
 * the same record id. Across all three, closed EMPTY records and TO_BE_CLEANED records outrank
 * newer incoming states.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus

internal object DeskRecordOrderBindingPolicy {
    /**
     * Orders in these statuses count as in progress; resolveUseStatus and repairFromOrders both
     * test against this set.
     */
    private val ACTIVE_ORDER_STATUSES = setOf(
        OrderLifecycleStatus.INIT,
        OrderLifecycleStatus.PAY
    )

    /**
     * 保留上次有效桌位/订单绑定。
     * <p>
     * orderId=null 不会直接删除绑定，而是沿用已有记录中的有效订单。
     */
    fun normalizeIncoming(incoming: DeskRecordEntity, existing: DeskRecordEntity?): DeskRecordEntity {
        // Diner-number normalization runs first, so every rule below works on its result rather
        // than on the raw incoming record.
        val normalized = DeskRecordDinerNumberPolicy.normalizeIncoming(incoming, existing)
        // The stored record is used only when both ids are non-null and equal and deskId and
        // deptId match; otherwise it is ignored and merged is just the normalized incoming record.
        val entity = existing?.takeIf { it.canMergeWith(normalized) }
        var merged = if (entity == null) {
            normalized
        } else {
            // Stored createBy, createTime and closeTime win when non-blank, so incoming values
            // only fill blanks; a createBy that is blank on both sides becomes null.
            normalized.copy(
                createBy = entity.createBy.nonBlankOrNull() ?: normalized.createBy.nonBlankOrNull(),
                createTime = entity.createTime.nonBlankOrNull() ?: normalized.createTime,
                closeTime = entity.closeTime.nonBlankOrNull() ?: normalized.closeTime,
            )
        }
        // A stored EMPTY record with a close time is final: the incoming desk state, order and
        // order status are discarded and status is forced false, so a late update cannot reopen a
        // closed desk.
        if (entity?.deskFlowStatus == DeskLifecycleStatus.EMPTY.storageValue && !entity.closeTime.isNullOrBlank()) {
            return merged.copy(
                deskFlowStatus = DeskLifecycleStatus.EMPTY.storageValue,
                orderFlowStatus = entity.orderFlowStatus,
                orderId = entity.orderId,
                status = false
            )
        }
        // A stored TO_BE_CLEANED record keeps its desk state and order binding unless the incoming
        // record has status false or is marked EMPTY.
        if (entity?.deskFlowStatus == DeskLifecycleStatus.TO_BE_CLEANED.storageValue &&
            merged.status != false &&
            merged.deskFlowStatus != DeskLifecycleStatus.EMPTY.storageValue
        ) {
            return merged.copy(
                deskFlowStatus = DeskLifecycleStatus.TO_BE_CLEANED.storageValue,
                orderFlowStatus = entity.orderFlowStatus,
                orderId = entity.orderId
            )
        }
        val activeRecord = entity?.takeIf { it.isRuntimeActive() }
        val incomingActive = merged.isRuntimeActive()
        // An inactive incoming record skips order binding and is returned with only the merge
        // above applied.
        if (!incomingActive) return merged

        val incomingOrderId = merged.orderId.validOrderId()
        val existingOrderId = activeRecord?.orderId.validOrderId()
        // The incoming order id wins; a null or non-positive one falls back to the stored active
        // id, so orderId=null does not unbind. For example, incoming null and stored 42 give 42.
        val effectiveOrderId = incomingOrderId ?: existingOrderId
        // Continuity means the stored active record describes the same order: with an incoming id,
        // both ids must match; without one, any active stored record continues.
        val sameOrderContinuity = if (incomingOrderId != null) {
            activeRecord != null && existingOrderId != null && incomingOrderId == existingOrderId
        } else {
            activeRecord != null
        }
        // When the order id is inherited from the stored record, the incoming order status is
        // dropped so it is not paired with an order it did not describe.
        val incomingOrderFlowStatus = if (incomingOrderId == null && existingOrderId != null) {
            null
        } else {
            merged.orderFlowStatus.nonBlankOrNull()
        }
        // Fallback order: non-blank incoming status, then the stored status if the order
        // continues, then INIT if any order is bound, otherwise null.
        merged = merged.copy(
            orderFlowStatus = incomingOrderFlowStatus
                ?: activeRecord?.orderFlowStatus
                    ?.takeIf { sameOrderContinuity }
                    .nonBlankOrNull()
                ?: effectiveOrderId?.let { OrderLifecycleStatus.INIT.storageValue }
        )

        // An incoming USING state is rejected while an order is bound, so the desk falls through
        // to the stored state or to DINING.
        val incomingDeskFlowStatus = merged.deskFlowStatus.nonBlankOrNull()
            ?.takeIf {
                effectiveOrderId == null ||
                    DeskLifecycleStatus.fromStorageValue(it) != DeskLifecycleStatus.USING
            }
        // Desk state falls back from the accepted incoming value to the stored value when the
        // order continues, then to DINING with an order or USING without one; with no valid id,
        // orderId keeps merged.orderId as it is.
        merged = merged.copy(
            deskFlowStatus = incomingDeskFlowStatus
                ?: activeRecord?.deskFlowStatus
                    ?.takeIf { sameOrderContinuity }
                    .nonBlankOrNull()
                ?: if (effectiveOrderId != null) DeskLifecycleStatus.DINING.storageValue
                else DeskLifecycleStatus.USING.storageValue,
            orderId = effectiveOrderId ?: merged.orderId
        )

        return merged
    }

    /**
     * 桌台状态修复。
     * <p>
     * 已关闭或待清理的桌位记录优先；USING 且绑定进行中订单时升级为 DINING。
     */
    fun resolveUseStatus(
        incomingStatus: DeskStatusEnum,
        record: DeskRecordEntity?
    ): DeskStatusEnum {
        // Closed and to-be-cleaned records override any non-EMPTY incoming status; an incoming
        // EMPTY is never overridden.
        if (incomingStatus != DeskStatusEnum.EMPTY && record != null) {
            if (record.deskFlowStatus == DeskLifecycleStatus.EMPTY.storageValue && !record.closeTime.isNullOrBlank()) {
                return DeskStatusEnum.EMPTY
            }
            if (record.deskFlowStatus == DeskLifecycleStatus.TO_BE_CLEANED.storageValue) {
                return DeskStatusEnum.TO_BE_CLEANED
            }
        }
        // Only USING is upgraded, and only for an active record with a positive order id in INIT
        // or PAY. For example, USING with order 7 in PAY gives DINING.
        if (incomingStatus == DeskStatusEnum.USING && record != null && record.isRuntimeActive()) {
            val orderId = record.orderId.validOrderId()
            if (orderId != null &&
                orderId > 0L &&
                OrderLifecycleStatus.fromStorageValue(record.orderFlowStatus) in ACTIVE_ORDER_STATUSES
            ) {
                return DeskStatusEnum.DINING
            }
        }
        return incomingStatus
    }

    /**
     * 用本地营业订单修复桌位实例的订单绑定。
     * <p>
     * 修复只接管绑定到同一个 desk_record 实例的订单。
     */
    fun repairFromOrders(
        record: DeskRecordEntity,
        orders: List<OrderInfoEntity>
    ): DeskRecordEntity {
        // Orders are matched by deskRecordId, so a record without an id, or one that is not
        // active, is returned unchanged.
        val recordId = record.id ?: return record
        if (!record.isRuntimeActive()) return record
        val candidates = orders.filter { order ->
            order.id.validOrderId() != null &&
                order.deskRecordId == recordId &&
                OrderLifecycleStatus.fromStorageValue(order.orderStatus) in ACTIVE_ORDER_STATUSES
        }
        if (candidates.isEmpty()) return record
        val preferredId = record.orderId.validOrderId()
        // The currently bound order is kept if it is still a candidate. Otherwise the lowest
        // priority wins, with ties going to the smallest id; for example, PAY#5 and INIT#9 give
        // INIT#9.
        val selected =
            candidates.firstOrNull { preferredId != null && it.id == preferredId }
                ?: candidates.minWithOrNull(
                    compareBy<OrderInfoEntity> { orderStatusPriority(OrderLifecycleStatus.fromStorageValue(it.orderStatus)) }
                        .thenBy { it.id ?: Long.MAX_VALUE }
                ) ?: return record
        val orderId = selected.id ?: return record
        // TO_BE_CLEANED is preserved and any other desk state becomes DINING.
        return record.copy(
            orderId = orderId,
            orderFlowStatus = OrderLifecycleStatus.fromStorageValue(selected.orderStatus).storageValue,
            deskFlowStatus = if (record.deskFlowStatus == DeskLifecycleStatus.TO_BE_CLEANED.storageValue) {
                record.deskFlowStatus
            } else {
                DeskLifecycleStatus.DINING.storageValue
            }
        )
    }

    /**
     * A null id never matches, so a record without an id never merges.
     */
    private fun DeskRecordEntity.canMergeWith(incoming: DeskRecordEntity): Boolean {
        return id != null &&
            id == incoming.id &&
            deskId == incoming.deskId &&
            deptId == incoming.deptId
    }

    /**
     * Zero and negative ids are treated as absent.
     */
    private fun Long?.validOrderId(): Long? = takeIf { it != null && it > 0L }

    private fun String?.nonBlankOrNull(): String? = this?.takeIf { it.isNotBlank() }

    /**
     * Lower values are preferred; statuses outside INIT and PAY share the least-preferred value.
     */
    private fun orderStatusPriority(status: OrderLifecycleStatus): Int = when (status) {
        OrderLifecycleStatus.INIT -> 0
        OrderLifecycleStatus.PAY -> 1
        OrderLifecycleStatus.SETTLE,
        OrderLifecycleStatus.REFUSE,
        OrderLifecycleStatus.CANCEL,
        OrderLifecycleStatus.RETURN,
        OrderLifecycleStatus.VOID -> 2
    }
}
