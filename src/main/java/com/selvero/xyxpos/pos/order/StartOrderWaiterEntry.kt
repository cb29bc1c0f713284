/*
 * Draws a tappable tile for picking the waiter when an order starts, with an icon above the
 * waiter's name and a down arrow beside it. The caller supplies the name and the click handler,
 * and the whole tile takes the tap. A blank name shows the "not selected" string resource instead.
 * A preview renders the tile inside the app theme with a sample name.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R

@Composable
fun StartOrderWaiterEntry(
    waiterName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The click modifier sits on the outer column, so a tap on the icon, the name or the arrow
    // runs the same onClick. The 72 sdp minimum height keeps the tap target tall even when the
    // text shrinks, and centered arrangement keeps the content in the middle of that height.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdp(72))
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The content description is null, so screen readers skip this icon, and the name text
        // carries the meaning.
        Image(
            painter = painterResource(R.drawable.pos_order_waiter_icon_vector),
            contentDescription = null,
            modifier = Modifier.size(sdp(24))
        )
        Spacer(modifier = Modifier.height(sdp(2)))
        // The Box stacks the name and the arrow in the same space. The text fills the full width
        // and stays centered, and ifBlank swaps in the fallback for an empty or whitespace-only
        // name.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(2)),
            contentAlignment = Alignment.Center
        ) {
            // Leave room on the right for the dropdown arrow
            CoreAutoSizeText(
                text = waiterName.ifBlank { stringResource(R.string.pos_not_selected) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = sdp(14)),
                color = Color(0xFF19191C),
                maxFontSize = ssp(20),
                minFontSize = ssp(10),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                minLines = 2,
                overflow = TextOverflow.Clip
            )
            // The arrow is pinned to the end of the box on top of the text, which is why the text
            // needs its end padding.
            Icon(
                imageVector = Icons.Outlined.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(sdp(16)),
                tint = Color(0xFF9C9C9C)
            )
        }
    }
}

@Preview
@Composable
private fun StartOrderWaiterEntryPreview() {
    OrderSystemTheme {
        // The short sample name lets the preview show the normal single-name layout.
        StartOrderWaiterEntry(
            waiterName = "Tit",
            onClick = {}
        )
    }
}
