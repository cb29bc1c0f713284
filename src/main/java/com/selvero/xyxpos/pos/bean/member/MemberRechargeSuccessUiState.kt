package com.selvero.xyxpos.pos.bean.member

import java.math.BigDecimal

/**
 * 会员充值成功数据。
 *
 * @property postedGiftAmount 充值成功后的赠送金额。
 * @property bonusPointsText 赠送积分文案。
 */
data class MemberRechargeSuccessUiState(
    val memberName: String,
    val memberCode: String,
    val actualAmountText: String,
    val giftAmountText: String,
    val postedGiftAmount: BigDecimal? = null,
    val bonusPointsText: String? = null,
)
