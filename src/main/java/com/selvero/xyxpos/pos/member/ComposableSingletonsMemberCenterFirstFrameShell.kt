/*
 * Holds two composable lambdas: one that emits nothing, and one that lays out a frame of two empty
 * rounded bars. The Column fills its parent, and a weighted Spacer between the bars takes the
 * leftover height, so one bar sits at the top and the other at the bottom.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal object ComposableSingletonsMemberCenterFirstFrameShell {
    /**
     * Emits no UI at all.
     */
    val frameEndContent: @Composable () -> Unit =
        @Composable {}

    val firstFrameShell: @Composable () -> Unit =
        @Composable {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = sdp(10), vertical = sdp(20)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Top bar: full width and sdp(68) tall; a corner radius of sdp(34) is half that
                // height, which gives pill-shaped ends.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(68)),
                    color = MemberCenterStyle.rightPanelColor,
                    shape = RoundedCornerShape(sdp(34))
                ) {
                }
                // weight(1f) is only available in ColumnScope; here it takes all the height left
                // after both bars.
                Spacer(modifier = Modifier.weight(1f))
                // Bottom bar has the same size and shape as the top bar and differs only in its
                // brandOrange color.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(68)),
                    color = MemberCenterStyle.brandOrange,
                    shape = RoundedCornerShape(sdp(34))
                ) {
                }
            }
        }
}
