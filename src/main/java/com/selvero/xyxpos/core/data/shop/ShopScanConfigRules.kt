/*
 * Picks the scan-configuration rule for an order source and order type. resolveConfigRoute first
 * turns the pair into the required rule type and mode. resolveScanOrderRule then keeps only the
 * rules for that source, preferring a matching rule flagged current over the first match. An
 * unrecognised order type yields null before any rule is examined.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.order.OrderType

private data class ShopScanConfigRoute(
    val type: OrderType,
    val mode: ShopScanConfigMode
)

fun List<ShopScanConfigEntity>.resolveScanOrderRule(
    source: ShopScanConfigSource,
    orderType: String?
): ShopScanConfigEntity? {
    /**
     * A null or unknown order type parses to null and ends the lookup here.
     */
    val requiredRoute = resolveConfigRoute(
        source = source,
        orderType = OrderType.fromValue(orderType)
    ) ?: return null
    val sourceRules = filter { ShopScanConfigSource.fromValue(it.source) == source }
    // Prefer the rule flagged as current, otherwise fall back to the first matching rule
    return sourceRules.firstOrNull {
        it.type.matchesOrderType(requiredRoute.type) &&
            ShopScanConfigMode.fromValue(it.mode) == requiredRoute.mode &&
            it.current == true
    } ?: sourceRules.firstOrNull {
        it.type.matchesOrderType(requiredRoute.type) &&
            ShopScanConfigMode.fromValue(it.mode) == requiredRoute.mode
    }
}

fun List<ShopScanConfigEntity>.resolveSelfOrderRule(
    orderType: String? = OrderType.NO_TABLE_IN.apiValue
): ShopScanConfigEntity? {
    return resolveScanOrderRule(
        source = ShopScanConfigSource.SELF,
        orderType = orderType
    )
}

fun List<ShopScanConfigEntity>.resolveSelfFrontPayReceivingRule(
    orderType: String? = OrderType.NO_TABLE_IN.apiValue
): ShopScanConfigEntity? {
    return resolveSelfOrderRule(orderType)
}

private fun resolveConfigRoute(
    source: ShopScanConfigSource,
    orderType: OrderType?
): ShopScanConfigRoute? {
    return when (orderType) {
        // SELF dine-in looks for CALL mode, and every other source looks for TABLE.
        OrderType.DINE_IN -> ShopScanConfigRoute(
            type = OrderType.DINE_IN,
            mode = if (source == ShopScanConfigSource.SELF) ShopScanConfigMode.CALL else ShopScanConfigMode.TABLE
        )

        // A no-table order is looked up as a DINE_IN rule in CALL mode, not under its own type.
        OrderType.NO_TABLE_IN -> ShopScanConfigRoute(
            type = OrderType.DINE_IN,
            mode = ShopScanConfigMode.CALL
        )

        OrderType.TAKE_OUT -> ShopScanConfigRoute(
            type = OrderType.TAKE_OUT,
            mode = ShopScanConfigMode.CALL
        )

        null -> null
    }
}

/**
 * A null target never matches, even when the rule's own type also parses to null.
 */
private fun String?.matchesOrderType(orderType: OrderType?): Boolean {
    return orderType != null && OrderType.fromValue(this) == orderType
}
