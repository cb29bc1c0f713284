/*
 * Renders the dining queue's management dropdown with self-service, reset and a stop-or-start
 * toggle, using the queue's string resource ids as the item keys. The toggle's label and action
 * follow whether the snapshot is accepting. Stop and reset go through onPrompt as prompts, while
 * self-service and start call their callbacks directly, and every selection closes the menu first.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.diningqueue.diningQueueTextStyle
import com.selvero.xyxpos.core.ui.widght.CoreDropdownSelector
import com.selvero.xyxpos.pos.R

@Composable
internal fun DiningQueueManagementMenu(
    state: DiningQueuePageState,
    onPrompt: (DiningQueuePrompt) -> Unit,
    onSelfService: () -> Unit,
    onStart: () -> Unit,
    compact: Boolean = false,
) {
    // Open state is local to this composable: the header toggles it, and dismiss or selection
    // clears it.
    var expanded by remember { mutableStateOf(false) }
    // While the page is read-only or busy, every item is disabled.
    val canOperate = state.writable && !state.busy
    val accepting = state.snapshot.accepting
    val stopOrStartRes = if (accepting) R.string.queue_stop else R.string.queue_start
    val selfServiceLabel = stringResource(R.string.queue_self_service)
    val resetLabel = stringResource(R.string.queue_reset)
    val stopOrStartLabel = stringResource(stopOrStartRes)
    // Keyed on stopOrStartRes, so the list is rebuilt when accepting flips; for example, accepting
    // gives self-service, reset, then queue_stop.
    val actionIds = remember(stopOrStartRes) {
        listOf(R.string.queue_self_service, R.string.queue_reset, stopOrStartRes)
    }
    CoreDropdownSelector(
        items = actionIds,
        selected = null,
        expanded = expanded,
        title = stringResource(R.string.queue_manage),
        keyOf = { it },
        labelOf = { id ->
            when (id) {
                // Labels are resolved before the lambda because stringResource is composable. The
                // else branch serves both the stop and start ids.
                R.string.queue_self_service -> selfServiceLabel
                R.string.queue_reset -> resetLabel
                else -> stopOrStartLabel
            }
        },
        onExpandedChange = { expanded = !expanded },
        onDismiss = { expanded = false },
        onSelected = { id ->
            expanded = false
            when (id) {
                R.string.queue_self_service -> onSelfService()
                R.string.queue_reset -> onPrompt(DiningQueuePrompt.Reset)
                // Stopping needs a confirmation prompt, as reset does, whereas start runs at once.
                R.string.queue_stop -> onPrompt(DiningQueuePrompt.Stop)
                R.string.queue_start -> onStart()
            }
        },
        width = if (compact) sdpAtLeast(262, 92f) else sdp(210),
        menuMinWidth = sdpAtLeast(400, 160f),
        menuItemHeight = if (compact) sdpAtLeast(84, 40f) else sdp(58),
        menuItemSpace = sdp(20),
        titleFontSize = sspAtLeast(24, 11f),
        menuItemFontSize = sspAtLeast(24, 12f),
        // Self-service is only offered while the queue is accepting.
        itemEnabled = { canOperate && (it != R.string.queue_self_service || accepting) },
        textStyle = diningQueueTextStyle.copy(color = queueInk, fontWeight = FontWeight.Medium),
    )
}
