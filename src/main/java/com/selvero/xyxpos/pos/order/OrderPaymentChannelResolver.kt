/*
 * Extension functions derive a shop payment channel's method type, display label, label resource,
 * icon URL and enabled flag. All of them except the label resource lookup go through
 * resolvePriorityPayChannel. That helper yields a system channel from the map only for a SYS-type
 * shop channel with a non-null channelId, so every other channel falls back to its own fields.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelType
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType
import com.selvero.xyxpos.pos.bean.order.fromCodeOrName

fun ShopPayChannelEntity.resolvePaymentMethodType(
    payChannelMap: Map<Long, PayChannelEntity>
): OrderPaymentMethodType {
    val sysChannel = resolvePriorityPayChannel(shopPayChannel = this, payChannelMap = payChannelMap)
    // With no system channel, code and primaryName are null and the type can only be matched from
    // the shop channel's own name.
    return OrderPaymentMethodType.fromCodeOrName(
        code = sysChannel?.code,
        primaryName = sysChannel?.name,
        secondaryName = name
    )
}

fun ShopPayChannelEntity.resolvePaymentMethodLabel(
    payChannelMap: Map<Long, PayChannelEntity>
): String {
    val sysChannel = resolvePriorityPayChannel(shopPayChannel = this, payChannelMap = payChannelMap)
    // The label is the non-blank system name, else the non-blank shop name, else an empty string;
    // for example, system name " " and shop name "Card" give "Card".
    return sysChannel?.name?.takeIf { it.isNotBlank() }
        ?: name?.takeIf { it.isNotBlank() }
        ?: ""
}

fun ShopPayChannelEntity.resolvePaymentMethodLabelResId(
    paymentMethodType: OrderPaymentMethodType
): Int? {
    // Only SYS channels map to string resources; CASH and CASH_RMB share one label, and other
    // types return null.
    if (ShopPayChannelType.fromValue(type) != ShopPayChannelType.SYS) return null
    return when (paymentMethodType) {
        OrderPaymentMethodType.CASH,
        OrderPaymentMethodType.CASH_RMB -> R.string.pos_cash

        OrderPaymentMethodType.MEMBER_BALANCE -> CoreR.string.core_common_member_payment
        else -> null
    }
}

fun ShopPayChannelEntity.resolvePaymentMethodIconUrl(
    payChannelMap: Map<Long, PayChannelEntity>
): String {
    // The shop channel's own trimmed icon wins; the system channel's icon is used only when that
    // is blank, and "" results when neither exists.
    if (icon.orEmpty().trim().isNotBlank()) {
        return icon.orEmpty().trim()
    }
    return resolvePriorityPayChannel(
        shopPayChannel = this,
        payChannelMap = payChannelMap
    )?.icon
        .orEmpty()
        .trim()
}

fun ShopPayChannelEntity.isPaymentMethodEnabled(
    payChannelMap: Map<Long, PayChannelEntity>
): Boolean {
    // The resolved channel passed here is null for non-SYS channels and for ids missing from the
    // map.
    return isAvailablePayment(
        payChannel = resolvePriorityPayChannel(
            shopPayChannel = this,
            payChannelMap = payChannelMap
        )
    )
}

private fun resolvePriorityPayChannel(
    shopPayChannel: ShopPayChannelEntity,
    payChannelMap: Map<Long, PayChannelEntity>
): PayChannelEntity? {
    val channelId = shopPayChannel.channelId
    return when {
        // Both conditions are needed because the map is keyed by non-null Long ids.
        ShopPayChannelType.fromValue(shopPayChannel.type) == ShopPayChannelType.SYS &&
                channelId != null -> payChannelMap[channelId]

        else -> null
    }
}
