/*
 * Wraps the shared pickup button with dining queue sizes, colors and shape, and supplies the
 * corner shape used by queue controls.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle
import com.selvero.xyxpos.core.ui.pickup.pickupOrange

/**
 * The default height is 84 when selected and 72 otherwise. stableSize defaults to the opposite of
 * rounded. Example: an unselected compact button gets height 72 - 12 = 60 and text size 24 - 2 =
 * 22. Disabled buttons use the queue border and placeholder colors.
 */
@Composable
fun DiningQueueButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PickupButtonStyle = PickupButtonStyle.OUTLINE,
    enabled: Boolean = true,
    selected: Boolean = false,
    rounded: Boolean = false,
    height: Float = if (selected) 84f else 72f,
    textSize: Int = 24,
    maxLines: Int = 2,
    stableSize: Boolean = !rounded,
    compact: Boolean = false
) {
    // Compact buttons (portrait ticket rows) are a step lower with smaller text.
    val resolvedHeight = if (compact) height - 12f else height
    val resolvedTextSize = if (compact) textSize - 2 else textSize
    // PRIMARY is an orange fill with white content and SOFT uses the queue soft fill. Every other
    // style has a white fill. Content is ink for NEUTRAL and orange otherwise.
    val containerColor = when (style) {
        PickupButtonStyle.PRIMARY -> pickupOrange
        PickupButtonStyle.SOFT -> queueSoft
        else -> Color.White
    }
    val contentColor = when (style) {
        PickupButtonStyle.PRIMARY -> Color.White
        PickupButtonStyle.NEUTRAL -> queueInk
        else -> pickupOrange
    }

    PickupButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        style = style,
        enabled = enabled,
        heightDp = resolvedHeight,
        fontSizeSp = resolvedTextSize,
        preserveDesignHeight = stableSize,
        contentPadding = PaddingValues(
            horizontal = sdpAtLeast(12, 6f),
            vertical = sdp(4)
        ),
        fallbackMaxLines = maxLines,
        shape = diningQueueControlShape(rounded),
        colors = ButtonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = queueBorder,
            disabledContentColor = queuePlaceholder
        ),
        neutralBorderWidthDp = 2f,
        textStyle = diningQueueTextStyle
    )
}

/**
 * Rounded controls get a scaled radius of 22, at least 8. Otherwise sdp(99) applies, and Compose
 * clamps it to half the shorter side, which gives pill-shaped ends.
 */
@Composable
fun diningQueueControlShape(rounded: Boolean): RoundedCornerShape {
    return RoundedCornerShape(
        if (rounded) sdpAtLeast(22, 8f) else sdp(99)
    )
}
