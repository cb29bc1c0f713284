/*
 * Pairs checkout stats with card payment totals, one BigDecimal per string key.
 */
package com.selvero.xyxpos.pos.handover

import java.math.BigDecimal

internal data class RuntimeShiftHandoverOverviewStatsSnapshot(
    val checkout: ShiftHandoverCheckoutStats,
    val cardTotalPayments: Map<String, BigDecimal>,
)
