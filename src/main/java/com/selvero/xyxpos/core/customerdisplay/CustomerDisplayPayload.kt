/*
 * Holds everything a customer-facing display screen may show as one immutable value: a mode, order
 * lines, amount texts, payment and QR data, member details, media items and a result type. Every
 * field has a default, so callers pass only what the chosen mode needs.
 */
package com.selvero.xyxpos.core.customerdisplay

/**
 * Amounts are already-formatted strings, so nothing here does arithmetic. Only resultType is
 * nullable, and orderReferenceType defaults to PICKUP.
 */
data class CustomerDisplayPayload(
    val mode: CustomerDisplayMode = CustomerDisplayMode.IDLE,
    val title: String = "",
    val subtitle: String = "",
    val tableName: String = "",
    val lines: List<CustomerDisplayLine> = emptyList(),
    val totalText: String = "",
    val receivedText: String = "",
    val remainingText: String = "",
    val payName: String = "",
    val qrContent: String = "",
    val message: String = "",
    val memberName: String = "",
    val maskedMemberPhone: String = "",
    val memberCardNo: String = "",
    val memberBalanceText: String = "",
    val memberAmountDueText: String = "",
    val memberGender: CustomerDisplayMemberGender = CustomerDisplayMemberGender.UNKNOWN,
    val memberBirthdayText: String = "",
    val mediaItems: List<CustomerDisplayMedia> = emptyList(),
    val memberEmailText: String = "",
    val memberAddressText: String = "",
    val resultType: CustomerDisplayResultType? = null,
    val guestCountText: String = "",
    val paymentChannelCode: String = "",
    val settlementBreakdownLines: List<CustomerDisplayAmountLine> = emptyList(),
    val completedPaymentLines: List<CustomerDisplayAmountLine> = emptyList(),
    val orderReferenceType: CustomerDisplayOrderReferenceType = CustomerDisplayOrderReferenceType.PICKUP,
    val remark: String = ""
)
