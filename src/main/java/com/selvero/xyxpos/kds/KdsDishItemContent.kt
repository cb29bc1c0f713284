/*
 * Holds the dish card states and the manual pickup flag, and when a staggered grid asks for an
 * index it draws the card at that index through KdsDishCard.
 */
package com.selvero.xyxpos.kds

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState
import com.selvero.xyxpos.kds.component.KdsDishCard

/** KDS DISH ITEM CONTENT CAPTURE. KDS菜品流项内容捕获。 */
private class KdsDishItemContent(
    private val items: List<KdsDishCardUiState>,
    private val pickupManualEnabled: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        // An index outside items throws, so the grid's item count must come from this same list.
        val item = items[index]



        // Every card drawn by one instance gets the same showPickup value, fixed at construction.
        KdsDishCard(
            card = item,
            modifier = Modifier,
            showPickup = pickupManualEnabled
        )
    }
}
