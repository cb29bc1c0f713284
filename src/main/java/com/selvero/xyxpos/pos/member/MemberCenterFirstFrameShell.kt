/*
 * Lays out the member center as two rounded panels side by side in one full-screen row. The left
 * panel has a fixed width of 690.sdp. The right panel takes whatever width is left after padding
 * and the 18.sdp gap.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
fun MemberCenterFirstFrameShell() {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(18.sdp()),
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            modifier = Modifier
                .width(690.sdp())
                .fillMaxHeight(),
            shape = RoundedCornerShape(10.sdp()),
            color = MemberCenterStyle.leftPanelColor
        ) {

        }

        // weight is only available inside the Row scope, so it is built here and handed down. The
        // right panel then gets the row width minus 40.sdp horizontal padding, 690.sdp and the
        // gap.
        MemberCenterRightPanelFirstFrameShell(
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun MemberCenterRightPanelFirstFrameShell(
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp()),
        color = MemberCenterStyle.rightPanelColor
    ) {

    }
}
