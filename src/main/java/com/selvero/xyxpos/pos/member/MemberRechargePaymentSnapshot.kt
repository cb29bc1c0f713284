/*
 * Groups the recharge dialog's payment method states with a Long-keyed pay-channel map and the
 * shop pay-channel entity list, so they are cached together as one unit.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState

internal data class MemberRechargePaymentSnapshot(
    val methods: List<MemberRechargePaymentMethodUiState>,
    val payChannelMap: Map<Long, PayChannelEntity>,
    val rawShopPayChannels: List<ShopPayChannelEntity>,
)
