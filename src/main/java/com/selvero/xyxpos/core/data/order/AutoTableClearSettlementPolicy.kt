/*
 * Decides at settlement whether the desk needs clearing and, if auto clearing is enabled, the
 * delay in minutes.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettings

fun resolveAutoTableClearSettlementDecision(
    hasDesk: Boolean,
    settings: ShopOrderFlowSettings
): AutoTableClearSettlementDecision {
    // No desk means there is nothing to clear.
    if (!hasDesk) {
        return AutoTableClearSettlementDecision(
            requireTableClear = false,
            delayMinutes = null
        )
    }
    // Clearing is still required; a null delay marks auto clearing as disabled.
    if (!settings.autoTableClearEnabled) {
        return AutoTableClearSettlementDecision(
            requireTableClear = true,
            delayMinutes = null
        )
    }
    // Negative configured delays clamp to 0, e.g. -5 becomes 0 minutes.
    return AutoTableClearSettlementDecision(
        requireTableClear = true,
        delayMinutes = settings.autoTableClearDelayMinutes.coerceAtLeast(0)
    )
}
