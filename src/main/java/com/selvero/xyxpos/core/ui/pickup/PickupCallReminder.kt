/*
 * Draws a full-screen translucent dark overlay with a centered card showing a pickup number in
 * large orange text above a prompt line. The compact flag switches the card to a taller minimum
 * height, rounder corners, tighter spacing, a larger bold number and a smaller prompt. A portrait
 * window overrides the card width and drops the number's fixed line height.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText

@Composable
fun PickupCallReminder(number: String, prompt: String, compact: Boolean) {
    // The overlay fills the whole screen behind the card, and contentAlignment keeps the card
    // centered both ways.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x2E141414)),
        contentAlignment = Alignment.Center,
    ) {
        // Width is chosen in order: portrait first (88% of the window width), then compact
        // (77.5%), otherwise a fixed 506.sdp. A compact card in a portrait window still gets 0.88.
        Column(
            modifier = (if (isPortraitWindow()) {
                Modifier.fillMaxWidth(0.88f)
            } else if (compact) {
                Modifier.fillMaxWidth(0.775f)
            } else {
                Modifier.width(506.sdp)
            })
                .heightIn(min = if (compact) 476.sdp else 344.sdp)
                .background(
                    brush = Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color(0xFFFCEAD5),
                            0.21927f to Color.White,
                            1f to Color.White,
                        ),
                    ),
                    shape = RoundedCornerShape(if (compact) 28.sdp else 20.sdp),
                )
                .padding(horizontal = 32.sdp, vertical = if (compact) 36.sdp else 54.sdp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 22.sdp else 70.sdp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The number is given a size range from maxFontSize down to minFontSize, within the
            // full card width and two lines. In portrait the line height is left unspecified, so
            // wrapped lines use the font's own spacing instead of 168 or 72 ssp.
            CoreAutoSizeText(
                text = number,
                modifier = Modifier.fillMaxWidth(),
                color = pickupOrange,
                maxFontSize = if (compact) 112.ssp else 60.ssp,
                minFontSize = 8.sspAtLeast(8f),
                fontWeight = if (compact) FontWeight.Bold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = TextStyle(
                    fontFamily = pickupNumberFont,
                    lineHeight = if (isPortraitWindow()) TextUnit.Unspecified else (if (compact) 168.ssp else 72.ssp),
                ),
            )
            // The prompt has no line limit, so long text wraps and the card grows past its minimum
            // height. Compact makes the prompt smaller (38 versus 54 ssp), the reverse of the
            // number.
            Text(
                text = prompt,
                color = Color(0xFF182F34),
                fontSize = if (compact) 38.ssp else 54.ssp,
                textAlign = TextAlign.Center,
                lineHeight = if (compact) 58.ssp else 81.ssp,
            )
        }
    }
}
