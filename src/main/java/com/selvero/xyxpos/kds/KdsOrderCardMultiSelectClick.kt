/*
 * Binds an order card to the multi-select toggle callback. Calling the resulting no-argument
 * function passes that card, so each card needs its own instance.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

/** KDS ORDER CARD MULTISELECT CLICK CAPTURE. KDS订单卡多选点击捕获。 */
private class KdsOrderCardMultiSelectClick(
    private val onToggleOrderMultiSelect: (KdsOrderCardUiState) -> Unit,
    private val card: KdsOrderCardUiState
) : () -> Unit {
    override fun invoke() {
        onToggleOrderMultiSelect(card)
    }
}
