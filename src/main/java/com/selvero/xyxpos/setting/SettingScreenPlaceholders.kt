/*
 * Draws two simple Compose layouts for the settings screen. One is a fixed-width, full-height
 * white surface with rounded corners and nothing inside, used as the navigation column. The other
 * is a full-size padded box that shows a single bold title in its top-left corner, used as the
 * content area.
 */
package com.selvero.xyxpos.setting

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
internal fun SettingNavigationPlaceholder() {
    // The content lambda is empty, so only the surface's width, height, shape and white colour are
    // drawn.
    Surface(
        modifier = Modifier
            .width(558.sdp)
            .fillMaxHeight(),
        shape = RoundedCornerShape(10.sdp),
        color = Color.White,
    ) {}
}

@Composable
internal fun SettingContentPlaceholder(title: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.sdp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = title,
            color = Color(0xFF1E1E20),
            fontSize = 38.ssp,
            fontWeight = FontWeight.Bold,
        )
    }
}
