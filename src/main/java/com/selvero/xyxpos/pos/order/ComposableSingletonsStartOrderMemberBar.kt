/*
 * Draws the member bar from a default-constructed open-desk state, and clicking it does nothing.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState

internal val memberBarLambda: @Composable () -> Unit = {
    StartOrderMemberBar(
        info = StartOrderOpenDeskInfoUiState(),
        onClick = {}
    )
}
