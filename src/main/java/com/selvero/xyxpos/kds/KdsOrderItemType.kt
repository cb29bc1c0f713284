package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

/** KDS ORDER ITEM TYPE CAPTURE. KDS订单项类型捕获。 */
private class KdsOrderItemType(
    private val items: List<KdsOrderCardUiState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here; every card shares the null type.
        items[index]

        return null
    }
}
