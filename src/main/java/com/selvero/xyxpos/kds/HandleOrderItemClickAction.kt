/*
 * Adapts a two-argument click callback into the activity's handleOrderItemClick, passing the
 * containing card and then the clicked item in that order.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState

internal class HandleOrderItemClickAction(private val activity: KdsActivity) :
    (KdsOrderCardUiState, KdsOrderItemUiState) -> Unit {

    override fun invoke(card: KdsOrderCardUiState, item: KdsOrderItemUiState) {
        activity.handleOrderItemClick(card, item)
    }
}
