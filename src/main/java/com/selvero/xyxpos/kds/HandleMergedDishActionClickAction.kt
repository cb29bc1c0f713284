/*
 * Adapts a callback taking a merged-dish detail panel state into the activity's
 * handleMergedDishActionClick, keeping only the activity reference.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState

internal class HandleMergedDishActionClickAction(private val activity: KdsActivity) :
    (KdsMergedDishDetailPanelUiState) -> Unit {

    override fun invoke(panel: KdsMergedDishDetailPanelUiState) {
        activity.handleMergedDishActionClick(panel)
    }
}
