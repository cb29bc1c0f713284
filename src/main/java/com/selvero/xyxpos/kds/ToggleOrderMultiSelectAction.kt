/*
 * Adapts a per-card callback into the activity's toggleOrderMultiSelect, passing the card state
 * through unchanged.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

internal class ToggleOrderMultiSelectAction(private val activity: KdsActivity) :
    (KdsOrderCardUiState) -> Unit {

    override fun invoke(card: KdsOrderCardUiState) {
        activity.toggleOrderMultiSelect(card)
    }
}
