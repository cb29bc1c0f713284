/*
 * Supplies a preview of the cart flight overlay built from a prepared flight state. It also holds
 * a shared orange add icon lambda for BoxScope content.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * SelfCartFlightOverlay.kt 内的 lambda 静态化。
 */
internal object ComposableSingletonsSelfCartFlightOverlayKt {
    val cartFlightOverlayPreview: @Composable () -> Unit = {
        val state = remember {
            // remember keeps this state across recompositions, so the setup and the play call run
            // once rather than on every recomposition.
            SelfCartFlightState().apply {
                anchors[1L] = SelfCartFlightAnchor(
                    center = Offset(40f, 40f),
                    coverUrl = null,
                )
                target = Offset(140f, 180f)
                // The anchor and the target are both set before play is called for the same
                // product id 1.
                play(productId = 1L)
            }
        }
        SelfCartFlightOverlay(
            state = state,
            origin = Offset.Zero,
        )
    }

    val addIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            Icons.Outlined.Add,
            contentDescription = null,
            tint = Color(0xFFFF5C00),
        )
    }
}
