/*
 * Keeps one composable lambda that draws the empty panel without any arguments.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

internal val emptyPanelLambda: @Composable () -> Unit = {
    StartOrderEmptyPanel()
}
