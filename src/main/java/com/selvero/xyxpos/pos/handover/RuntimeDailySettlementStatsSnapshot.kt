/*
 * Bundles the checkout stats, business result and dish sales table computed for a daily
 * settlement.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState

internal data class RuntimeDailySettlementStatsSnapshot(
    val checkout: DailySettlementCheckoutStats,
    val business: DailySettlementBusinessResult,
    val dishSalesTable: ShiftHandoverTableSectionUiState,
)
