package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsDishCardUiState

/** KDS DISH ITEM TYPE CAPTURE. KDS菜品流项类型捕获。 */
private class KdsDishItemType(
    private val items: List<KdsDishCardUiState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here; every valid index shares the null type.
        items[index]

        return null
    }
}
