/*
 * Lists formula actions; its only value stands for editing handover cash.
 */
package com.selvero.xyxpos.pos.bean.handover

enum class ShiftHandoverFormulaAction {
    EDIT_HANDOVER_CASH,
}
