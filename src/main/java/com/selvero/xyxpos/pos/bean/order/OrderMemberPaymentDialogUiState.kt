package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

/**
 * 订单会员支付弹窗状态。
 */
data class OrderMemberPaymentDialogUiState(
    val title: String,
    val memberId: Long?,
    val memberText: String,
    val remainingAmount: BigDecimal,
    val initialAmount: BigDecimal,
    val confirmButtonText: String = "",
    val titleResId: Int? = null,
    val confirmButtonTextResId: Int? = null,
    val memberUsable: Boolean = true,
    val availableBalance: BigDecimal? = null,
    val memberLoading: Boolean = false,
    val memberDisabled: Boolean = false
)
