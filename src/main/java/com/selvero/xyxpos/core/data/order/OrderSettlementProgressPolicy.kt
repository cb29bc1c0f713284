package com.selvero.xyxpos.core.data.order

/**
 * Settlement progress checks: post-settlement cleanup eligibility and
 * automatic settlement conditions.
 */
object OrderSettlementProgressPolicy {
    /** True when some order is already SETTLE and every order status is terminal. */
    fun canEnterPostSettlementCleanup(orderStatuses: List<String?>): Boolean = orderStatuses.any { status ->
        status == OrderLifecycleStatus.SETTLE.storageValue && orderStatuses.all { OrderLifecycleStatus.fromStorageValue(it).isTerminal() }
    }

    /**
     * Automatic settlement is enabled only when auto-settle is on and reception pay is not.
     */
    fun automaticSettlementEnabled(autoSettle: Boolean?, receptionPay: Boolean?): Boolean = autoSettle == true && receptionPay != true

    /** At least one approval passed and every approval is finished (PASS, REFUSE or CANCEL). */
    fun approvalComplete(approvalStatuses: List<String?>): Boolean = approvalStatuses.any { it == "PASS" } &&
        approvalStatuses.all { it == "PASS" || it == "REFUSE" || it == "CANCEL" }

    /** Automatic settlement needs: enabled, fully paid, approvals complete. */
    fun canAutomaticallySettle(
        autoSettle: Boolean?,
        receptionPay: Boolean?,
        fullyPaid: Boolean,
        approvalStatuses: List<String?>,
    ): Boolean = automaticSettlementEnabled(autoSettle, receptionPay) &&
        fullyPaid &&
        approvalComplete(approvalStatuses)
}
