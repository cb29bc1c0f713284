/*
 * Pairs checkout and business stats into one immutable value snapshot.
 */
package com.selvero.xyxpos.pos.handover

internal data class RuntimeShiftHandoverStatsSnapshot(
    val checkout: ShiftHandoverCheckoutStats,
    val business: ShiftHandoverBusinessStats,
)
