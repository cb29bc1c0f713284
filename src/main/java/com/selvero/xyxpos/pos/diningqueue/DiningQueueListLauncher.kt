/*
 * Draws a white floating launcher that shows the count of waiting parties and calls onOpen when
 * tapped. The user can drag it anywhere inside its parent box. Its place is kept as two fractions
 * of the free space, one horizontal and one vertical, and these are turned into a pixel offset at
 * layout time. When a drag ends or is cancelled, the horizontal fraction snaps to the nearer side
 * and the launcher animates there. The vertical fraction stays where the user left it.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.pos.R
import kotlin.math.roundToInt

/**
 * The modifier goes to the outer BoxWithConstraints, so its size sets the area the launcher can
 * move within.
 */
@Composable
internal fun DiningQueueListLauncher(
    waitingCount: Int,
    defaultVerticalPosition: Dp,
    verticalOffset: Dp,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // A value of 0 is the left edge and 1 is the right edge, so the launcher starts on the right.
    // It is saveable, so the chosen side is kept when saved state is restored.
    val horizontalPosition = rememberSaveable { mutableFloatStateOf(1f) }
    // Null means the user has never dragged vertically. While it is null, the top is read from
    // defaultVerticalPositionFraction, so it follows changes to the constraints or to
    // verticalOffset.
    val verticalPosition = androidx.compose.runtime.saveable.rememberSaveable { mutableStateOf<Float?>(null) }
    // Not saveable, so a restored launcher always starts out not dragging.
    val isDragging = remember { mutableStateOf(false) }
    // This value feeds the offset whenever no drag is in progress, so a settle from 0.4 to 0
    // animates over 180 ms instead of jumping.
    val horizontalPositionAnimation = androidx.compose.animation.core.animateFloatAsState(
        targetValue = horizontalPosition.floatValue,
        animationSpec = if (isDragging.value) {
            // While dragging, the target changes on every move event, so snap stops the value from
            // trailing behind the finger.
            androidx.compose.animation.core.snap()
        } else {
            tween(durationMillis = 180)
        },
        label = "diningQueueLauncherHorizontalPosition",
    )
    val launcherDescription = stringResource(R.string.queue_title)
    // This text becomes the Row's content description. It is the only waiting-count text a screen
    // reader gets, because the number text's semantics are cleared below.
    val waitingDescription = stringResource(R.string.queue_waiting_count, waitingCount)
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = AbsoluteAlignment.TopLeft,
    ) {
        // The width is capped at maxWidth, so horizontalRange below is never negative.
        val width = minOf(190.sdpAtLeast(68f), maxWidth)
        // defaultVerticalPosition is used as the launcher's height, capped at maxHeight.
        val height = minOf(defaultVerticalPosition, maxHeight)
        val density = LocalDensity.current
        val horizontalRange = with(density) { (maxWidth - width).toPx() }
        // This is the free vertical space in pixels. Example: with maxHeight 1200px and height
        // 200px, the top can range over 0..1000px.
        val verticalRange = with(density) { (maxHeight - height).toPx() }
        // Starting vertical fraction that keeps the launcher verticalOffset above the bottom edge.
        val defaultVerticalPositionFraction = if (verticalRange > 0f) {
            // Example: verticalRange 1000px and verticalOffset 200px give 1 − 0.2 = 0.8. The top
            // then sits at 800px, so the bottom edge is 200px above the parent's bottom. An offset
            // larger than the range clamps to 0.
            val verticalOffsetPx = with(density) { verticalOffset.toPx() }
            (1f - verticalOffsetPx / verticalRange).coerceAtLeast(0f)
        } else {
            // There is no free vertical space, so every fraction maps to a top of 0.
            0f
        }

        Surface(
            modifier = Modifier
                .absoluteOffset {
                    // This is read inside the offset lambda, so drag updates move the launcher
                    // without recomposing the Surface.
                    val leftFraction = if (isDragging.value) {
                        horizontalPosition.floatValue
                    } else {
                        horizontalPositionAnimation.value
                    }
                    // Example: with verticalRange 1000px and no vertical drag yet, a top of 0.8
                    // puts y at 800.
                    val topFraction = verticalPosition.value ?: defaultVerticalPositionFraction
                    IntOffset(
                        x = (horizontalRange * leftFraction).roundToInt(),
                        y = (verticalRange * topFraction).roundToInt(),
                    )
                }
                .size(width = width, height = height)
                .testTag("dining-queue-list-launcher")
                .pointerInput(horizontalRange, verticalRange, defaultVerticalPositionFraction) {
                    // Horizontal fractions below 0.5 settle to the left edge, and 0.5 and above
                    // settle to the right. Clearing isDragging switches the offset back to the
                    // animated value, so the move to the side is animated.
                    fun settleTowardNearestSide() {
                        horizontalPosition.floatValue = if (horizontalPosition.floatValue < 0.5f) 0f else 1f
                        isDragging.value = false
                    }

                    // The keys restart this detector when either range or the default fraction
                    // changes, so the lambdas never divide by stale ranges. onDragStart copies the
                    // animated value into the target, so a drag that starts in the middle of a
                    // settle continues from where the launcher is drawn.
                    detectDragGestures(
                        onDragStart = {
                            horizontalPosition.floatValue = horizontalPositionAnimation.value
                            isDragging.value = true
                        },
                        onDragEnd = { settleTowardNearestSide() },
                        onDragCancel = { settleTowardNearestSide() },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            if (horizontalRange > 0f) {
                                // Pixels become a fraction of the range. Example: a 60px drag over
                                // a 600px range adds 0.1. The guard avoids dividing by zero when
                                // there is no free space.
                                horizontalPosition.floatValue =
                                    (horizontalPosition.floatValue + dragAmount.x / horizontalRange).coerceIn(0f, 1f)
                            }
                            if (verticalRange > 0f) {
                                // The first vertical drag starts from the default fraction, so the
                                // launcher does not jump when null is replaced.
                                verticalPosition.value =
                                    ((verticalPosition.value ?: defaultVerticalPositionFraction) + dragAmount.y / verticalRange)
                                        .coerceIn(0f, 1f)
                            }
                        },
                    )
                },
            shape = diningQueueControlShape(true),
            color = Color.White,
            shadowElevation = 8.sdpAtLeast(2f),
            border = BorderStroke(2.sdpAtLeast(1f), queueBorder),
        ) {
            // The click target fills the whole Surface. It is announced as a button, with the
            // title as the click label and the waiting count as the description.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        onClickLabel = launcherDescription,
                        role = Role.Button,
                        onClick = onOpen,
                    )
                    .semantics { contentDescription = waitingDescription }
                    .padding(horizontal = 18.sdpAtLeast(6f)),
                horizontalArrangement = Arrangement.spacedBy(
                    14.sdpAtLeast(5f),
                    Alignment.CenterHorizontally,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has a null description, so it adds nothing to what is announced.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Assignment,
                    contentDescription = null,
                    modifier = Modifier.size(42.sdpAtLeast(18f)),
                    tint = queueAccentText,
                )
                // The count is shown as plain digits on one line with no wrapping. Its own
                // semantics are cleared, so it is not read twice.
                CoreActionButtonText(
                    text = waitingCount.toString(),
                    modifier = Modifier.clearAndSetSemantics {},
                    color = queueAccentText,
                    fontSize = 35.sspAtLeast(14f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    softWrap = false,
                    style = diningQueueTextStyle,
                )
            }
        }
    }
}
