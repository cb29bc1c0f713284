package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp

@Composable
private fun QueueTab(
    text: String,
    selected: Boolean,
    onClick: (() -> Unit)?
) {
    QueueText(
        text = text,
        modifier = if (onClick == null) {
            Modifier
        } else {
            Modifier
                .clickable(onClick = onClick)
                .heightIn(min = sdpAtLeast(44, 44f))
                .wrapContentHeight()
        },
        color = Color.White.copy(alpha = if (selected) 1f else 0.70f),
        fontSize = if (selected) ssp(42) else ssp(32),
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
    )
}
