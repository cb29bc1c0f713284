/*
 * Draws the order top bar's guest-count button: a pill-shaped light surface with a slight shadow,
 * holding a grey person icon beside the count text. All sizes go through sdp and text size through
 * ssp, so the button scales with the screen. A click reaches onClick only while enabled is true.
 * Passing a blank count still shows a number, because the text falls back to "1".
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * The caller passes the count already formatted as text. A width and height set through modifier
 * are applied before the fixed 106 by 64 size.
 */
@Composable
fun OrderTopBarGuestButton(
    guestCountText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    Surface(
        modifier = modifier
            .width(106.sdp())
            .height(64.sdp())
            .then(
                if (enabled) {
                    // clickable is attached only when enabled, so a disabled button neither calls
                    // onClick nor shows a press indication.
                    Modifier.clickable(onClick = onClick)
                } else {
                    // An empty Modifier leaves the chain unchanged when passed to then.
                    Modifier
                }
            ),
        shape = RoundedCornerShape(40.sdp()),
        color = Color(0xFFF8F9FD),
        shadowElevation = 2.sdp()
    ) {
        // The horizontal padding of 20 sits inside the fixed 106 width, so the icon and text share
        // the space left after the padding, centred.
        Row(
            modifier = Modifier.padding(horizontal = 20.sdp()),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription marks the icon as decorative; the number beside it carries
            // the meaning.
            Icon(
                imageVector = Icons.Outlined.Person,
                contentDescription = null,
                modifier = Modifier
                    .width(28.sdp())
                    .height(32.sdp()),
                tint = Color(0xFF9C9C9C)
            )
            // ifBlank covers both empty and whitespace-only input, so "" and "  " both render as
            // "1".
            Text(
                text = guestCountText.ifBlank { "1" },
                color = Color(0xFF19191C),
                fontSize = 30.ssp(),
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Renders the enabled button showing "1" inside the app theme for the design preview.
 */
@Preview(showBackground = true)
@Composable
private fun OrderTopBarGuestButtonPreview() {
    OrderSystemTheme {
        OrderTopBarGuestButton(
            guestCountText = "1",
            onClick = {},
            enabled = true
        )
    }
}
