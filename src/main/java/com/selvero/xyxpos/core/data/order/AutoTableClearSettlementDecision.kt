/*
 * Whether settlement requires clearing the table, and the auto-clear delay if any.
 */
package com.selvero.xyxpos.core.data.order

data class AutoTableClearSettlementDecision(
    val requireTableClear: Boolean,
    val delayMinutes: Int?
)
