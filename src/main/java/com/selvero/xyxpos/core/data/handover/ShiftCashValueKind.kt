/*
 * Distinguishes the two cash amounts cached per shift: the reserve and the modified handover
 * amount.
 */
package com.selvero.xyxpos.core.data.handover

enum class ShiftCashValueKind {
    CASH_RESERVE,
    MODIFIED_HANDOVER_CASH
}
