/*
 * Draws a selectable card that previews one pickup screen layout as a small block diagram, with a
 * title and a description line below it. The caller owns the selection state: it passes `selected`
 * and receives taps through `onClick`, and the card only changes its fill, border and title color
 * in response. The `diningQueue` flag changes several things at once: it forces a left-to-right
 * diagram, clips the diagram's corners, gives the light panel a gradient, and switches both text
 * lines to the dining queue text style.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText

/**
 * `modifier` has no default, so every caller must supply one. A non-null `description` resource id
 * replaces the layout's default description text.
 */
@Composable
fun PickupLayoutChoice(
    layout: PickupLayout,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean = true,
    description: Int? = null,
    diningQueue: Boolean = false,
) {
    // A selected card gets a tinted fill and a 2-unit orange border. An unselected card stays
    // white with a 1-unit grey border. The card is at least 164 scaled units tall, whatever its
    // content.
    Surface(
        modifier = modifier.then(Modifier.heightIn(min = sdp(164))),
        shape = RoundedCornerShape(sdp(16)),
        color = if (selected) Color(0xFFFFF6EF) else androidx.compose.ui.graphics.Color.White,
        border = BorderStroke(
            width = sdp(if (selected) 2 else 1),
            color = if (selected) pickupOrange else Color(0xFFE4E4E4),
        ),
    ) {
        // `clickable` comes before `padding`, so taps on the padded margin also count. When
        // `enabled` is false, the card still draws but ignores taps.
        Column(
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = sdp(12), vertical = sdp(16)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(6)),
        ) {
            // Outside dining queue mode, the Row inherits the ambient direction, so under
            // right-to-left locales the diagram is drawn mirrored. Dining queue mode pins it to
            // left-to-right.
            CompositionLocalProvider(
                LocalLayoutDirection provides if (diningQueue) {
                    LayoutDirection.Ltr
                } else {
                    LocalLayoutDirection.current
                },
            ) {
                // The weights split the 120-unit width. FULL gives 60 + 60 (dark, light). LEFT
                // gives 30 + 30 + 60, with the wide peach block last. RIGHT gives 60 + 30 + 30,
                // with the peach block first.
                Row(
                    modifier = Modifier
                        .width(sdp(120))
                        .height(sdp(54))
                        .then(if (diningQueue) Modifier.clip(RoundedCornerShape(sdp(6))) else Modifier),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The peach block appears only for the half layouts: here at the start for
                    // RIGHT, and at the end for LEFT further down.
                    if (layout == PickupLayout.RIGHT) {
                        Box(Modifier.weight(2f).fillMaxHeight().background(Color(0xFFFFE8D4)))
                    }
                    Box(Modifier.weight(1f).fillMaxHeight().background(Color(0xFF1F1F1F)))
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .then(
                                if (diningQueue) {
                                    // Three evenly spaced stops place the tint at the top, white
                                    // at the midpoint and white at the bottom, so the tint fades
                                    // out over the upper half.
                                    Modifier.background(
                                        Brush.verticalGradient(
                                            listOf(
                                                Color(0xFFFCEAD5),
                                                androidx.compose.ui.graphics.Color.White,
                                                androidx.compose.ui.graphics.Color.White,
                                            ),
                                        ),
                                    )
                                } else {
                                    Modifier.background(androidx.compose.ui.graphics.Color.White)
                                },
                            ),
                    )
                    if (layout == PickupLayout.LEFT) {
                        Box(Modifier.weight(2f).fillMaxHeight().background(Color(0xFFFFE8D4)))
                    }
                }
            }
            // Both text lines share this style, so the title and description switch fonts
            // together.
            val choiceTextStyle = if (diningQueue) diningQueueTextStyle else TextStyle.Default
            // This `when` is used as a value, so it must cover every `PickupLayout` constant.
            // Adding a new layout therefore needs a new title string here.
            CoreEqualWidthSelectionText(
                text = stringResource(
                    when (layout) {
                        PickupLayout.FULL -> com.selvero.xyxpos.core.R.string.pickup_full
                        PickupLayout.LEFT -> com.selvero.xyxpos.core.R.string.pickup_left
                        PickupLayout.RIGHT -> com.selvero.xyxpos.core.R.string.pickup_right
                    },
                ),
                color = if (diningQueue && selected) pickupOrange else Color(0xFF19191C),
                fontSize = ssp(24),
                fontWeight = if (diningQueue) FontWeight.Medium else null,
                style = choiceTextStyle,
            )
            // FULL falls back to its own description. LEFT and RIGHT share the half-layout
            // description unless the caller passes one.
            CoreEqualWidthSelectionText(
                text = stringResource(
                    description ?: if (layout == PickupLayout.FULL) {
                        com.selvero.xyxpos.core.R.string.pickup_full_description
                    } else {
                        com.selvero.xyxpos.core.R.string.pickup_half_description
                    },
                ),
                color = Color(0xFF828487),
                fontSize = ssp(20),
                style = choiceTextStyle,
            )
        }
    }
}
