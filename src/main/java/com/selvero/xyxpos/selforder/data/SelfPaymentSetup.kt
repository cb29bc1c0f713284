/*
 * Bundles one order's payment inputs into an immutable value, holding the amount both as a number
 * and as ready-made display text.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.selforder.bean.SelfMemberPaymentUiState
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState
import java.math.BigDecimal

/**
 * The member defaults to null and the three status flags default to false.
 */
data class SelfPaymentSetup(
    val takeNo: String,
    val orderSn: String,
    val orderTimeText: String,
    val amount: BigDecimal,
    val amountText: String,
    val shopName: String,
    val options: List<SelfPayOptionUiState>,
    val boundMember: SelfMemberPaymentUiState? = null,
    val alreadyPaid: Boolean = false,
    val alreadyCancelled: Boolean = false,
    val settlementCompleted: Boolean = false
)
