/*
 * Fixed sample values for previews: one cash row of 200.00, wrapped in a cash income group whose
 * total matches it.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountDetailItemUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState

/**
 * Sample cash-in rows for the amount group previews.
 */
internal object ShiftHandoverMockData {
    val cashInDetail = ShiftHandoverAmountDetailItemUiState(label = "现金", amountText = "200.00")

    /**
     * The group total repeats its single row's amount, so the total and the detail agree.
     */
    val cashInGroup = ShiftHandoverAmountGroupUiState(
        title = "现金收入",
        amountText = "200.00",
        detailItems = listOf(cashInDetail),
    )
}
