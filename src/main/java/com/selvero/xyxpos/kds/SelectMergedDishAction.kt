/*
 * Adapts a merged-dish tile callback into the activity's selectMergedDish, passing the tapped tile
 * state unchanged.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState

internal class SelectMergedDishAction(private val activity: KdsActivity) :
    (KdsMergedDishTileUiState) -> Unit {

    override fun invoke(dish: KdsMergedDishTileUiState) {
        activity.selectMergedDish(dish)
    }
}
