/*
 * Draws one dining-queue desk as a rounded tile showing its name and optional capacity, and works
 * out how tall such a tile must be. The height helper and the tile use the same font sizes and the
 * same 1.25 or 1.5 line-height factors, so the tile can reserve room for both text lines. Passing
 * onClick makes the tile a radio-style selectable with larger text and padding. isHighlighted
 * changes only colours, the orange border and the reported selection state.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.pickupOrange
import com.selvero.xyxpos.core.ui.text.CoreAutoSizeTextRole
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R

@Composable
internal fun diningQueueDeskTileHeight(
    isHighlighted: Boolean,
    compact: Boolean = false,
): Dp {
    val titleSp = if (isHighlighted) 30.sspAtLeast(12f) else 24.sspAtLeast(10f)
    val capacitySp = 20.sspAtLeast(9f)
    // Each line is reserved at 1.25 times its font size when compact and 1.5 times otherwise, so
    // the tallest text line fits without clipping.
    val titleFont = if (compact) titleSp * 1.25f else titleSp * 1.5f
    val capacityFont = if (compact) capacitySp * 1.25f else capacitySp * 1.5f
    val textHeight = with(LocalDensity.current) { titleFont.toDp() } +
        with(LocalDensity.current) { capacityFont.toDp() } +
        if (isHighlighted) 28.sdp() else 16.sdp()
    val targetHeight = if (isHighlighted) 106.sdp() else 88.sdp()
    // The result is whichever is larger: the fixed target height or the two text lines plus their
    // gap. Example: if ssp and sdp map one-to-one, a highlighted tile that is not compact needs 45
    // + 30 + 28 = 103 for its text, so the 106 target wins.
    return maxOf(targetHeight, textHeight)
}

@Composable
internal fun DiningQueueDeskTile(
    desk: DiningQueueDesk,
    modifier: Modifier,
    onClick: (() -> Unit)? = null,
    isHighlighted: Boolean = false,
    selected: Boolean = true,
    compact: Boolean = false,
) {
    // The presence of onClick alone drives the title size, the spacing, the padding and the
    // height. isHighlighted does not affect any of these.
    val isSelectionMode = onClick != null
    val titleSp = if (isSelectionMode) 30.sspAtLeast(12f) else 24.sspAtLeast(10f)
    val capacitySp = 20.sspAtLeast(9f)
    val titleFont = if (compact) titleSp * 1.25f else titleSp * 1.5f
    val capacityFont = if (compact) capacitySp * 1.25f else capacitySp * 1.5f
    val textSpacing = if (isSelectionMode) 4.sdp() else 0.sdp()
    // isSelectionMode is passed as the helper's isHighlighted argument, so the height matches the
    // title size chosen on the previous lines.
    val tileHeight = diningQueueDeskTileHeight(isSelectionMode, compact)
    val cornerRadius = 12.sdpAtLeast(6f)
    val shape = RoundedCornerShape(cornerRadius)
    val tileBackground = if (isHighlighted) queueSoft else queueTile
    val borderModifier = if (isHighlighted) {
        Modifier.border(2.sdpAtLeast(1f), pickupOrange, shape)
    } else {
        Modifier
    }
    // In selectable, isHighlighted is reported as the radio state. The selected parameter decides
    // whether the tile accepts clicks at all.
    val pickupModifier = if (onClick != null) {
        Modifier.selectable(
            selected = isHighlighted,
            enabled = selected,
            role = Role.RadioButton,
            onClick = onClick,
        )
    } else {
        Modifier
    }
    // The tile is clipped before the background is painted, so the fill follows the rounded shape.
    // The border is added afterwards and is drawn on that same shape.
    Column(
        modifier = modifier
            .height(tileHeight)
            .clip(shape)
            .background(tileBackground)
            .then(borderModifier)
            .then(pickupModifier)
            .padding(horizontal = 
                if (isSelectionMode) 20.sdp() else 8.sdp()
            ),
        verticalArrangement = Arrangement.spacedBy(textSpacing, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank name is shown as a dash so the title line never renders empty.
        val deskName = desk.name.ifBlank { "—" }
        CoreAutoSizeText(
            text = deskName,
            modifier = Modifier.height(with(LocalDensity.current) { titleFont.toDp() }),
            color = if (isHighlighted) pickupOrange else queueInk,
            maxFontSize = titleSp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = diningQueueTextStyle.copy(lineHeight = titleFont),
            role = CoreAutoSizeTextRole.SECONDARY_TITLE,
        )
        // When capacity is null, the second line is left out entirely. The height helper still
        // reserves space for it.
        desk.capacity?.let { capacity ->
            QueueText(
                text = stringResource(R.string.queue_capacity, capacity),
                color = queueMuted,
                fontSize = capacitySp,
                lineHeight = capacityFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
