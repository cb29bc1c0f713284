/*
 * Callback that stores its option's id as the selected id in shared Compose state, replacing any
 * earlier selection, so readers of that state recompose.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState

private class OrderEraseOptionSelectAction(
    private val option: OrderEraseOptionUiState,
    private val selectedOptionIdState: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedOptionIdState.value = option.id
    }
}
