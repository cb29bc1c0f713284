/*
 * Pairs an integer offset within the root layout with the size of that root.
 */
package com.selvero.xyxpos.login

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

internal data class LoginPanelBackdropGeometry(
    val offsetInRoot: IntOffset,
    val rootSize: IntSize,
)
