/*
 * Holds shift handover business statistics alongside a list of settled order IDs.
 */
package com.selvero.xyxpos.pos.handover

internal data class DailySettlementBusinessResult(
    val stats: ShiftHandoverBusinessStats,
    val settledOrderIds: List<Long>
)
