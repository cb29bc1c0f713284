/*
 * Bundles the chosen shop payment method, its pay channel, which may be null, and pay channels
 * keyed by Long.
 */
package com.selvero.xyxpos.selforder.data

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity

internal data class SelfPaymentContext(
    val method: ShopPayChannelEntity,
    val payChannel: PayChannelEntity?,
    val payChannelMap: Map<Long, PayChannelEntity>
)
