/*
 * Plays one add-to-cart flight held in SelfCartFlightState: a 40.sdp image tile travels from the
 * product anchor's center to the cart target, shrinking and fading as it goes, then clears the
 * flight. Setting state.flight starts a new run, and coordinates are made relative to origin, the
 * overlay's own position.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.image.CoreRemoteImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 *加入购物车飞向购物车图标动画
 */
@Composable
fun SelfCartFlightOverlay(state: SelfCartFlightState, origin: Offset) {
    val flight = state.flight ?: return

    // Keying on the flight id discards the remembered Animatable, so each new flight starts again
    // from progress 0.
    key(flight.id) {
        val progress = remember { Animatable(0f) }
        val size = 40.sdp
        val shape = RoundedCornerShape(6.sdp)
        // Half the tile size in pixels, subtracted below so the tile's center, not its corner,
        // follows the path.
        val halfPx = with(LocalDensity.current) { size.toPx() } / 2f

        CoreLaunchedEffect(flight.id) {
            // The cubic easing starts slowly and speeds up: halfway through the 800 ms, progress
            // is only 0.125.
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween(
                    durationMillis = 800,
                    easing = { x -> x * x * x },
                ),
            )
            // Only clear the flight if no newer one has replaced it meanwhile.
            if (state.flight?.id == flight.id) {
                state.flight = null
            }
        }

        Box(
            modifier = Modifier
                .size(size)
                .graphicsLayer {
                    val t = progress.value
                    val anchor = flight.anchor.center
                    // Straight-line interpolation: anchor (100,200), target (300,0) and t=0.5 give
                    // (200,100).
                    val position = anchor + (flight.target - anchor) * t
                    translationX = position.x - origin.x - halfPx
                    translationY = position.y - origin.y - halfPx
                    // Scale goes from 1 to 0.3 and alpha from 1 to 0.5 as t goes from 0 to 1.
                    val scale = 1f - 0.7f * t
                    scaleX = scale
                    scaleY = scale
                    alpha = 1f - 0.5f * t
                    this.shape = shape
                    clip = true
                }
                .background(Color(0xFFFFF5EE)),
            contentAlignment = Alignment.TopStart,
        ) {
            CoreRemoteImage(
                url = flight.anchor.coverUrl,
                modifier = Modifier.size(size),
            ) {}
        }
    }
}

@Preview
@Composable
private fun SelfCartFlightPreview() {
        OrderSystemTheme(430f) {}
}
