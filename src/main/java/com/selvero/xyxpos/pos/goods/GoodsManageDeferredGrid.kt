/*
 * Delays composing the real grid until the hosting view has drawn once, showing a first-frame
 * shell until then. A remembered flag starts false. An effect keyed on the view waits for the next
 * draw, logs an event and sets the flag, and that recomposes into `content`.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
internal fun GoodsManageDeferredGrid(
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val flowTrace = LocalFlowTrace.current
    // Plain `remember`, so the flag survives recomposition but not recreation, and a new
    // composition starts from the shell again.
    val attached = remember { mutableStateOf(false) }
    // Show the lightweight shell until the view has drawn, then attach the real grid.
    CoreLaunchedEffect(view) {
        view.awaitNextDraw()
        // With no trace in the composition, only the flag flips.
        flowTrace?.event("goods.controls.drawn_grid_attach_requested")
        attached.value = true
    }
    if (attached.value) {
        content()
    } else {
        GoodsManageRightGridFirstFrameShell(Modifier.fillMaxSize())
    }
}
