/*
 * Pairs a ShopPayChannelEntity relation with a PayChannelEntity that may be null when absent.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity

internal data class PaymentSettingRow(
    val relation: ShopPayChannelEntity,
    val channel: PayChannelEntity?,
)
