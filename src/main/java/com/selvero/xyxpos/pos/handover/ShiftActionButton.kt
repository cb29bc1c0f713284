/*
 * Draws two pill-shaped action buttons in one orange accent: a filled orange button with white
 * text, and a white button with an orange border and orange text. Both change size with the wide
 * flag. When wide is set, width is fixed at 160 scaled units, minimum height rises from 52 to 64,
 * horizontal padding drops from 24 to 16, and text grows from 20 to 24 and is limited to one line.
 * Only the outline variant takes the enabled and large flags.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

@Composable
fun FilledActionButton(
    text: String,
    wide: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // When wide is set, min and max width are both 160, so the button never resizes. Otherwise it
    // can grow from 126 up to 210 to fit its text.
    Button(
        onClick = onClick,
        modifier = modifier
            .widthIn(min = if (wide) 160.sdp else 126.sdp, max = if (wide) 160.sdp else 210.sdp)
            .heightIn(min = if (wide) 64.sdp else 52.sdp),
        shape = RoundedCornerShape(40.sdp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFFF5C00),
        ),
        contentPadding = CoreButtonDefaults.contentPadding(
            horizontal = if (wide) 16f else 24f,
        ),
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontSize = if (wide) 24.ssp else 20.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = if (wide) 1 else 3,
            softWrap = false,
        )
    }
}

@Composable
fun OutlineActionButton(
    text: String,
    large: Boolean = false,
    wide: Boolean = false,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
) {
    // The large flag only lowers the minimum width to 120, and it has no effect when wide is set,
    // because wide is checked first.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .widthIn(
                min = if (wide) 160.sdp else if (large) 120.sdp else 126.sdp,
                max = if (wide) 160.sdp else 210.sdp,
            )
            .heightIn(min = if (wide) 64.sdp else 52.sdp),
        shape = RoundedCornerShape(40.sdp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
        ),
        border = BorderStroke(1.dp, Color(0xFFFF5C00)),
        contentPadding = CoreButtonDefaults.contentPadding(
            horizontal = if (wide) 16f else 24f,
        ),
    ) {
        CoreActionButtonText(
            text = text,
            color = Color(0xFFFF5C00),
            fontSize = if (wide) 24.ssp else 20.ssp,
            fontWeight = FontWeight.Medium,
            maxLines = if (wide) 1 else 3,
            softWrap = false,
        )
    }
}
