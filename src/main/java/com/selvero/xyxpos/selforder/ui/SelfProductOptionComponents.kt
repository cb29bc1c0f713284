/*
 * Draws the pieces of a self-order product option screen: a tab strip for switching between option
 * sections, a section title, a round plus or minus count button, and an image tile for a single
 * option. None of these composables keeps state. The caller passes in the current section, the
 * selected and enabled flags, and the click callbacks. Each composable only draws those values and
 * reports taps back to the caller. Sizes and text sizes go through sdp and ssp so they scale with
 * the screen.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.CoreRemoteImage
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.bean.SelfProductOptionSection

/**
 * Lays out one tab per section in a row with a thin divider under the whole row. A tab counts as
 * selected when it equals section, so a null section highlights no tab. A tap only calls
 * onSectionClick. The highlight moves only when the caller passes the new section back in and the
 * strip recomposes.
 */
@Composable
fun SelfProductOptionTabs(
    sections: List<SelfProductOptionSection>,
    section: SelfProductOptionSection?,
    onSectionClick: (SelfProductOptionSection) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            sections.forEachIndexed { index, item ->
                val selected = item == section
                // Gap after every tab except the last one
                val endPadding = if (index < sections.lastIndex) 15.sdp() else 0.sdp()
                // The 44 minimum keeps each tab an easy tap target. Because padding comes after
                // clickable in the chain, the end gap sits inside the tap area of the tab on its
                // left.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minWidth = 44.sdp(), minHeight = 44.sdp())
                        .clickable { onSectionClick(item) }
                        .padding(end = endPadding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = item.displayText(),
                            color = if (selected) Color(0xFFFF5C00) else Color(0xFF666666),
                            fontSize = 10.ssp(),
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(6.sdp()))
                        // The underline is always laid out and only turns transparent when the tab
                        // is not selected. This keeps every tab the same height, so nothing shifts
                        // when the selection changes.
                        Box(
                            modifier = Modifier
                                .width(39.sdp())
                                .height(2.sdp())
                                .background(
                                    color = if (selected) Color(0xFFFF5C00) else Color.Transparent,
                                    shape = RoundedCornerShape(999.sdp())
                                )
                        )
                    }
                }
            }
        }
        // This divider spans the full width under all tabs, independent of how many sections there
        // are.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(Color(0xFFE4E4E4))
        )
    }
}

/**
 * Plain bold title for a section, in the same size as the tab labels.
 */
@Composable
fun SelfProductOptionSectionTitle(title: String) {
    Text(
        text = title,
        color = Color(0xFF121212),
        fontSize = 10.ssp(),
        fontWeight = FontWeight.Bold
    )
}

/**
 * The outer 44 box is the touch area and the inner 32 circle is what gets drawn. When enabled is
 * false, the click is ignored and the button is drawn in muted colours.
 */
@Composable
fun SelfProductOptionCountButton(
    onClick: () -> Unit,
    isAdd: Boolean,
    enabled: Boolean
) {
    Box(
        modifier = Modifier
            .size(44.sdp())
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // There are three looks. Add and enabled gives an orange fill with a white icon. Remove
        // and enabled gives a white fill with an orange border and icon. Disabled, whether add or
        // remove, gives a white fill with a muted border and icon.
        Box(
            modifier = Modifier
                .size(32.sdp())
                .clip(CircleShape)
                .background(if (isAdd && enabled) Color(0xFFFF5C00) else Color.White)
                .border(
                    width = 1.sdp(),
                    color = when {
                        enabled -> Color(0xFFFF5C00)
                        else -> Color(0xFFD8C8BC)
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = if (isAdd) Icons.Outlined.Add else Icons.Outlined.Remove,
                contentDescription = null,
                modifier = Modifier.size(20.sdp()),
                tint = when {
                    isAdd && enabled -> Color.White
                    enabled -> Color(0xFFFF5C00)
                    else -> Color(0xFFD8C8BC)
                }
            )
        }
    }
}

/**
 * Shows one option as a rounded tile whose background marks the selection. The option name, given
 * as fallbackName, is passed as content to CoreRemoteImage. That text is centred, allowed up to
 * four lines, and its size is bounded between the maxFontSize and minFontSize given here.
 */
@Composable
fun SelfProductOptionImage(
    imageUrl: String?,
    fallbackName: String,
    selected: Boolean = false,
    compact: Boolean = false,
    enabled: Boolean = true,
    darkenWhenDisabled: Boolean = false
) {
    // Compact mode is 63 high instead of 84. The background stays visible behind a transparent or
    // missing image. A disabled option is drawn faded, or dimmed when darkenWhenDisabled is set.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 63.sdp() else 84.sdp())
            .clip(RoundedCornerShape(10.sdp()))
            .alpha(if (enabled || darkenWhenDisabled) 1f else 0.5f)
            .background(if (selected) Color(0xFFFFF5EE) else Color(0xFFE5D9D0)),
        contentAlignment = Alignment.Center
    ) {
        CoreRemoteImage(
            url = imageUrl,
            modifier = Modifier.fillMaxSize()
        ) {
            CoreAutoSizeText(
                text = fallbackName,
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(5.sdp()),
                color = Color(0xFF822C0C),
                maxFontSize = 16.ssp(),
                minFontSize = 8.sspAtLeast(10f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 4
            )
        }
        // Exactly one dimming effect applies to a disabled tile. Without darkenWhenDisabled it
        // gets 0.5 alpha and no overlay. With it, the tile keeps full alpha and gets this
        // translucent black layer drawn over the image.
        if (!enabled && darkenWhenDisabled) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
            )
        }
    }
}

/**
 * Maps each section to its localized tab label. The when has no else branch, so a new section
 * constant will not compile until it is given a label here.
 */
@Composable
private fun SelfProductOptionSection.displayText(): String {
    return when (this) {
        SelfProductOptionSection.SPECIFICATION -> stringResource(R.string.core_common_variant)
        SelfProductOptionSection.PRACTICE -> stringResource(R.string.core_common_preparation)
        SelfProductOptionSection.INGREDIENT -> stringResource(R.string.core_common_extras)
    }
}
