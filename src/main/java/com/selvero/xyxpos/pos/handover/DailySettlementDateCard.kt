/*
 * Draws a tappable white card that shows a fixed business-date label above the given date string,
 * followed by a drop-down arrow. The card only displays the date and reports taps. The date text
 * appears exactly as passed in. Picking a new date is left to the onClick callback, and the card
 * changes only when the caller passes a new string.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun DailySettlementDateCard(
    date: String,
    onClick: () -> Unit
) {
    // The clickable modifier sits on the full-width Surface, so a tap anywhere on the card fires
    // onClick, not just a tap on the arrow.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(sdp(24)),
            verticalArrangement = Arrangement.spacedBy(sdp(24))
        ) {
            Text(
                text = stringResource(R.string.pos_ui_business_date_2),
                color = Color(0xFF9C9C9C),
                fontSize = ssp(24)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = date,
                    color = Color(0xFF19191C),
                    fontSize = ssp(36)
                )
                // The arrow is only a visual hint that the date can be changed; a null
                // contentDescription keeps accessibility services from announcing it on its own.
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(28)),
                    tint = Color(0xFF9C9C9C)
                )
            }
        }
    }
}

@Preview
@Composable
private fun DailySettlementDateCardPreview() {
    OrderSystemTheme {
        // Renders with a fixed sample date and a no-op click so the layout can be checked without
        // real settlement data.
        DailySettlementDateCard(date = "2026-03-13", onClick = {})
    }
}
