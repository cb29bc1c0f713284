package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

// Clickable member action button with centered single-line text.
@Composable
private fun OpenDeskMemberActionButton(
    text: String,
    onClick: () -> Unit
) {
    // Size is applied before clickable, so the whole sized box is the tap target, not just the
    // text.
    Box(
        modifier = Modifier
            .width(sdpAtLeast(96, 48f))
            .height(sdpAtLeast(48, 44f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // With maxLines and minLines both 1, the label always takes exactly one line, whatever the
        // text length.
        CoreActionButtonText(
            text = text,
            color = Color(0xFFFF5C00),
            fontSize = ssp(20),
            minFontSize = ssp(12),
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            minLines = 1
        )
    }
}
