/*
 * Immutable state for paying from a member balance; its two derived flags are recomputed from the
 * fields each time, so a copy with new values updates them.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

data class SelfMemberPaymentUiState(
    val isDisabled: Boolean = false,
    val memberInput: String = "",
    val memberName: String = "",
    val memberId: Long? = null,
    val memberNo: String = "",
    val memberMobile: String = "",
    val memberEmail: String = "",
    val balanceAmount: BigDecimal? = null,
    val balanceText: String = "",
    val amountText: String = "",
    val loading: Boolean = false,
    val paying: Boolean = false,
    val errorMessage: String? = null,
) {
    val canQuery: Boolean
        get() = memberInput.isNotBlank() && !loading && !paying

    /**
     * Paying needs a member id above zero and a loaded balance; a null or 0 id blocks it, as does
     * an active query or payment.
     */
    val canPay: Boolean
        get() = !isDisabled && memberId?.takeIf { it > 0L } != null && balanceAmount != null && !loading && !paying
}
