/*
 * Detects a long press on an invisible box and calls onRequestStaffMode once the press outlasts
 * StaffModeHoldMillis. Each pointer gesture stores a DiningQueueStaffTouch in activeTouch, which
 * feeds diningQueueStaffTouchWaves, and records its release time. Accessibility services reach the
 * same callback through a semantic long-click action.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.Composable

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

/**
 * Hold time in milliseconds (2.5 seconds).
 */
private const val StaffModeHoldMillis = 2_500L

/**
 * Invisible hold target that requests staff mode once a press is held for [StaffModeHoldMillis]
 * without being released.
 */
@Composable
fun DiningQueueStaffModeHoldArea(
    onRequestStaffMode: () -> Unit,
    modifier: Modifier = Modifier,
    iconOnly: Boolean = false
) {
    val label = stringResource(R.string.queue_staff_mode)
    // pointerInput(Unit) never restarts, so the gesture coroutine reads the callback through this
    // state to call the newest lambda.
    val latestRequestStaffMode by rememberUpdatedState(onRequestStaffMode)
    // Null means no touch is passed to the waves modifier.
    var activeTouch by remember { mutableStateOf<DiningQueueStaffTouch?>(null) }
    Box(
        modifier = modifier
            .widthIn(min = sdpAtLeast(44, 44f))
            .heightIn(min = sdpAtLeast(if (iconOnly) 72 else 44, 44f))
            .diningQueueStaffTouchWaves(activeTouch, false)
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // The down is consumed so other pointer handlers don't react to the same
                    // press.
                    down.consume()
                    val touch = DiningQueueStaffTouch(down.position, down.uptimeMillis)
                    activeTouch = touch
                    var held = false
                    try {
                        // Timing out (null) means the press was still held.
                        held = withTimeoutOrNull(StaffModeHoldMillis) {
                            val up = waitForUpOrCancellation()
                            if (up != null) {
                                up.consume()
                                // A cancelled gesture leaves upMillis unset.
                                touch.upMillis = up.uptimeMillis
                            }
                            false
                        } ?: true
                    } finally {
                        // This runs even if the coroutine is cancelled. activeTouch is cleared
                        // only while upMillis is below zero, so a touch with a recorded release
                        // stays in state.
                        if (touch.upMillis < 0L) activeTouch = null
                    }
                    if (held) latestRequestStaffMode()
                }
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
                role = Role.Button
                // Returning true reports the action as handled.
                onLongClick(label = label) {
                    latestRequestStaffMode()
                    true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        if (!iconOnly) {
            // The transparent text keeps the box's size. Its semantics are cleared so the label is
            // announced once, through the box.
            QueueText(
                label,
                Modifier.clearAndSetSemantics {},
                Color.Transparent,
                ssp(32)
            )
        }
    }
}
