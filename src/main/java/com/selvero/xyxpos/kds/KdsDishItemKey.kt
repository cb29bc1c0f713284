/*
 * Lets a grid ask for a key by index alone by looking up the dish card there and passing both to
 * key.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsDishCardUiState

/** KDS DISH ITEM KEY CAPTURE. KDS菜品流项key捕获。 */
private class KdsDishItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<KdsDishCardUiState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
