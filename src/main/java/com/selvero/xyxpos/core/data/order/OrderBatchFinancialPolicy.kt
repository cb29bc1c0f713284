/*
 * Decides whether order details count toward financial totals from their approval status. Callers
 * build a detail-id-to-status map once with approvalStatusesByDetailId and then check each detail
 * against it.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.payment.PaymentRequestSource

object OrderBatchFinancialPolicy {
    fun participatesInFinancials(
        approveStatus: String?,
        includePending: Boolean = false,
    ): Boolean {
        return when (OrderApprovalStatus.fromValue(approveStatus)) {
            // A status that fromValue maps to null still counts toward financials.
            null -> true
            // Pending details count only when the caller opts in with includePending.
            OrderApprovalStatus.INIT -> includePending
            OrderApprovalStatus.REFUSE,
            OrderApprovalStatus.CANCEL,
            -> false
            OrderApprovalStatus.PASS -> true
        }
    }

    fun isDetailFinanciallyEffective(
        detailId: Long?,
        approveStatusesByDetailId: Map<Long, String?>,
        includePending: Boolean = false,
    ): Boolean {
        // A detail without an id always counts.
        if (detailId == null) {
            return true
        }
        return participatesInFinancials(
            approveStatus = approveStatusesByDetailId[detailId],
            includePending = includePending,
        )
    }

    fun approvesPendingAfterPayment(
        source: PaymentRequestSource,
        fullyPaid: Boolean,
    ): Boolean {
        // Only a fully paid POS payment qualifies, so a partial payment or any other source
        // returns false.
        return source == PaymentRequestSource.POS && fullyPaid
    }

    fun approvalStatusesByDetailId(details: List<OrderInfoDetailEntity>): Map<Long, String?> {
        // Details without an id are dropped, and with duplicate ids the later detail's status wins
        // because toMap keeps the last pair.
        return details.mapNotNull { detail ->
            detail.id?.let { id -> id to detail.approveStatus }
        }.toMap()
    }
}
