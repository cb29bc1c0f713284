/*
 * Reconciles an incoming backend payment against an already persisted payment whose pay status is
 * terminal. A missing or non-terminal row returns null, and identity mismatches throw. Otherwise
 * the result is either the persisted row unchanged or a merged copy of the incoming row.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PayStatus

object BackendTerminalPaymentProjectionPolicy {
    fun reconcilePersistedTerminal(
        incoming: OrderPaymentEntity,
        persisted: OrderPaymentEntity?,
        expectedShopId: Long,
        expectedOrderId: Long
    ): OrderPaymentEntity? {
        persisted ?: return null
        val persistedStatus = PayStatus.fromValue(persisted.payStatus)
        // A null return also covers a persisted payStatus that maps to no known PayStatus.
        if (persistedStatus?.isTerminal != true) return null
        val paymentId = incoming.id
        require(expectedShopId > 0L && expectedOrderId > 0L && paymentId != null && paymentId > 0L) {
            "Failed requirement."
        }
        // Both rows must share the payment id, the expected order and the expected shop. Any
        // mismatch throws IllegalArgumentException instead of merging.
        require(
            persisted.id == paymentId &&
                persisted.orderId == expectedOrderId &&
                incoming.orderId == expectedOrderId &&
                persisted.deptId == expectedShopId &&
                incoming.deptId == expectedShopId
        ) { "已落库支付与后台支付身份冲突" }

        val incomingStatus = PayStatus.fromValue(incoming.payStatus)
        // An incoming UNPAID status never replaces a terminal row. A persisted reversed status is
        // kept unless the incoming row carries that same status.
        if (incomingStatus == PayStatus.UNPAID ||
            (persistedStatus.isReversed && incomingStatus != persistedStatus)
        ) {
            return persisted
        }

        // Incoming payTime wins when non-blank and incoming vipMemId wins when non-null. createBy
        // and source keep the persisted value unless it is blank or null, and updateBy always
        // comes from the incoming row.
        val reconciled = incoming.copy(
            payTime = incoming.payTime?.takeIf(String::isNotBlank) ?: persisted.payTime,
            createBy = persisted.createBy?.takeIf(String::isNotBlank) ?: incoming.createBy,
            updateBy = incoming.updateBy,
            vipMemId = incoming.vipMemId ?: persisted.vipMemId,
            source = persisted.source?.takeIf(String::isNotBlank) ?: incoming.source
        )
        return reconciled.mergeStaffIdentity(persisted)
    }
}
