/*
 * Draws one tappable option card showing an option's image, title, subtitle and a round check
 * marker, tinted orange when selected and grey otherwise. The caller owns the selection: the card
 * only reports taps through onClick and redraws from the selected flag. Every size comes from one
 * of two paths: compactLayout picks fixed sdpAtLeast/sspAtLeast values, and the full layout
 * multiplies a base size by the clamped contentScale. A preview shows an unselected and a selected
 * card side by side.
 */
package com.selvero.xyxpos.core.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun CoreDevicePurposeOptionCard(
    option: CoreDevicePurposeOption,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentScale: Float = 1f,
    compactLayout: Boolean = false
) {
    // Scaled sizes never shrink below 65% of their full size
    val safeScale = contentScale.coerceIn(0.65f, 1f)
    // Compact sizes ignore contentScale entirely. Full sizes scale linearly, e.g. contentScale 0.5
    // clamps to 0.65, so this corner radius becomes sdp(11.7f), and contentScale 1.3 clamps to 1,
    // giving sdp(18f).
    val cardShape = RoundedCornerShape(if (compactLayout) sdpAtLeast(16, 12f) else sdp((18f * safeScale)))

    // The minimum height is a floor, not a fixed size, so longer content can still grow the card;
    // at safeScale 0.65 the full-layout minimum is sdp(114.4f).
    Surface(
        modifier = modifier
            .then(
                if (selected) {
                    // Only the selected card gets an orange-tinted shadow, adding to its orange
                    // border and warmer fill so the chosen option stands out; unselected cards get
                    // no elevation.
                    Modifier.shadow(
                        elevation = sdp((10f * safeScale)),
                        shape = cardShape,
                        ambientColor = Color(0x1CFF5C00),
                        spotColor = Color(0x1CFF5C00)
                    )
                } else Modifier
            )
            .heightIn(min = if (compactLayout) sdpAtLeast(92, 80f) else sdp((176f * safeScale)))
            .clickable(onClick = onClick),
        shape = cardShape,
        color = if (selected) Color(0xFFFFFAF7) else Color(0xFFF9FAFB),
        border = BorderStroke(sdp(2), if (selected) Color(0xFFFF5C00) else Color.Transparent)
    ) {
        // Padding and the gap between the icon tile, text column and check marker both shrink with
        // safeScale in the full layout.
        Row(
            modifier = Modifier.padding(if (compactLayout) sdpAtLeast(16, 12f) else sdp((24f * safeScale))),
            horizontalArrangement = Arrangement.spacedBy(if (compactLayout) sdpAtLeast(14, 10f) else sdp((20f * safeScale))),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon tile's background turns pale orange when selected and white otherwise,
            // matching the image tint below.
            Box(
                modifier = Modifier
                    .size(if (compactLayout) sdpAtLeast(52, 44f) else sdp((80f * safeScale)))
                    .background(
                        color = if (selected) Color(0xFFFFF0E8) else Color.White,
                        shape = RoundedCornerShape(if (compactLayout) sdpAtLeast(12, 10f) else sdp((15f * safeScale)))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The image is tinted to one flat color, so its own colors are replaced;
                // contentDescription is null, leaving the text beside it to describe the option.
                Image(
                    painter = painterResource(option.imageResId),
                    contentDescription = null,
                    modifier = Modifier.size(if (compactLayout) sdpAtLeast(34, 30f) else sdp((56f * safeScale))),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(
                        if (selected) Color(0xFFFF5C00) else Color(0xFF4B5563)
                    )
                )
            }
            // weight(1f) gives the text column all width left after the fixed-size icon tile and
            // check marker, so the marker stays at the card's trailing edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(if (compactLayout) sdpAtLeast(4, 3f) else sdp((8f * safeScale))),
                horizontalAlignment = Alignment.Start
            ) {
                // The title gets a size range rather than one size, e.g. the full layout at
                // safeScale 0.8 passes 28.8 as fontSize and 19.2 as minFontSize, while the compact
                // layout always passes ssp(20) regardless of scale.
                CoreEqualWidthSelectionText(
                    text = stringResource(option.titleResId),
                    color = Color(0xFF1F2937),
                    fontSize = if (compactLayout) ssp(20) else ssp((36f * safeScale)),
                    minFontSize = if (compactLayout) sspAtLeast(15, 8f) else ssp((24f * safeScale)),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start,
                    fallbackMaxLines = 2
                )
                // The subtitle is a plain string taken from the option, unlike the title, which is
                // looked up from a string resource.
                Text(
                    text = option.subtitle,
                    color = Color(0xFF9CA3AF),
                    fontSize = if (compactLayout) sspAtLeast(14, 8f) else ssp((20f * safeScale)),
                    fontWeight = FontWeight.Bold
                )
            }
            // The marker's corner radius is half its size in both layouts (28/14, 24/12), so it
            // renders as a circle: filled orange when selected, an empty grey ring otherwise.
            Surface(
                modifier = Modifier.size(if (compactLayout) sdpAtLeast(24, 22f) else sdp((28f * safeScale))),
                shape = RoundedCornerShape(if (compactLayout) sdpAtLeast(12, 11f) else sdp((14f * safeScale))),
                color = if (selected) Color(0xFFFF5C00) else Color.Transparent,
                border = BorderStroke(sdp(2), if (selected) Color(0xFFFF5C00) else Color(0xFFD1D5DB))
            ) {
                // The check icon is only composed for the selected card.
                if (selected) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(if (compactLayout) sdpAtLeast(16, 14f) else sdp((20f * safeScale))),
                            tint = Color.White
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true, widthDp = 960, heightDp = 540)
@Composable
private fun CoreDevicePurposeOptionCardPreview() {
    OrderSystemTheme(1920f) {
        Row(horizontalArrangement = Arrangement.spacedBy(sdp((24f))), verticalAlignment = Alignment.CenterVertically) {
            // Both preview cards use the default contentScale and full layout, so compact sizes
            // are not previewed; indexes 0 and 1 need coreDevicePurposeOptions to hold at least
            // two entries.
            CoreDevicePurposeOptionCard(
                option = coreDevicePurposeOptions[0],
                selected = false,
                onClick = {},
                modifier = Modifier.width(sdp(320))
            )
            // The second card is selected so both visual states appear at the same width.
            CoreDevicePurposeOptionCard(
                option = coreDevicePurposeOptions[1],
                selected = true,
                onClick = {},
                modifier = Modifier.width(sdp(320))
            )
        }
    }
}
