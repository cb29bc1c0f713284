/*
 * Adapts a per-card callback into the activity's handleOrderCardActionClick, passing the clicked
 * KdsOrderCardUiState through unchanged.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState

internal class HandleOrderCardActionClickAction(private val activity: KdsActivity) :
    (KdsOrderCardUiState) -> Unit {

    override fun invoke(card: KdsOrderCardUiState) {
        activity.handleOrderCardActionClick(card)
    }
}
