/*
 * Shows the dialog that matches the queue page's current prompt, and nothing when the prompt is
 * null. The prompt alone picks the dialog, while page supplies the time zone, the desks offered
 * for seating and the busy flag that locks the confirm buttons. Each confirm callback hands the
 * same prompt object back to onConfirm, so the activity's confirm step can match it to a command.
 * selfService removes reprinting and the option to open a table from seating.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.pos.R

/**
 * 排队页当前提示对应的弹窗：取号结果与号单详情用号单弹窗，入座用选桌弹窗，叫号/过号/重排、
 * 停止排队与重置号码先确认再交给 onConfirm。重置号码只在 allowClearQueued 时提供。
 */
@Composable
internal fun DiningQueueDialogs(
    page: DiningQueuePageState,
    prompt: DiningQueuePrompt?,
    selfService: Boolean,
    allowClearQueued: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (DiningQueuePrompt) -> Unit,
    onSeat: (DiningQueueTicket, DiningQueueDesk, Boolean) -> Unit,
    onPrint: (DiningQueueTicket) -> Unit,
) {
    // Null when config or its rules are missing; the ticket dialogs then get a null zone.
    val timeZoneId = page.config?.rules?.timeZone
    when (prompt) {
        // No prompt means no dialog at all.
        null -> Unit
        is DiningQueuePrompt.Issued -> DiningQueueTicketDialog(
            ticket = prompt.result.ticket,
            issued = prompt.result,
            timeZoneId = timeZoneId,
            onDismiss = onDismiss,
            // Self-service prints on issue already; staff may reprint.
            onReprint = if (selfService) null else ({ onPrint(prompt.result.ticket) }),
        )

        is DiningQueuePrompt.Details -> DiningQueueTicketDialog(
            ticket = prompt.ticket,
            issued = null,
            timeZoneId = timeZoneId,
            onDismiss = onDismiss,
            onReprint = if (selfService) null else ({ onPrint(prompt.ticket) }),
        )

        is DiningQueuePrompt.Seat -> DiningQueueSeatDialog(
            ticket = prompt.ticket,
            desks = page.configuredAvailableDesks,
            busy = page.busy,
            // Staff may open the table straight away; self-service only assigns it.
            enterMode = !selfService,
            onSeat = { desk, enter -> onSeat(prompt.ticket, desk, enter) },
            onDismiss = onDismiss,
        )

        is DiningQueuePrompt.TicketAction -> DiningQueueConfirmDialog(
            title = stringResource(
                when (prompt.action) {
                    // This inner when is an expression feeding stringResource, so every
                    // DiningQueueAction needs a title branch here; adding an action without one
                    // does not compile.
                    DiningQueueAction.CALL -> R.string.queue_call
                    DiningQueueAction.MISS -> R.string.queue_miss
                    DiningQueueAction.REQUEUE -> R.string.queue_requeue
                }
            ),
            subtitle = prompt.ticket.number,
            isLocked = page.busy,
            onConfirm = { onConfirm(prompt) },
            onDismiss = onDismiss,
        )

        // Confirming passes the Stop object itself, which the activity's confirm turns into the
        // STOP command.
        DiningQueuePrompt.Stop -> DiningQueueConfirmDialog(
            title = stringResource(R.string.queue_stop),
            subtitle = stringResource(R.string.queue_closed_hint),
            isLocked = page.busy,
            onConfirm = { onConfirm(prompt) },
            onDismiss = onDismiss,
        )

        // With allowClearQueued false, a Reset prompt draws nothing yet stays set, so no dialog
        // shows until the prompt is changed or cleared elsewhere.
        DiningQueuePrompt.Reset -> if (allowClearQueued) {
            // Reset has no subtitle, unlike Stop.
            DiningQueueConfirmDialog(
                title = stringResource(R.string.queue_reset),
                subtitle = null,
                isLocked = page.busy,
                onConfirm = { onConfirm(prompt) },
                onDismiss = onDismiss,
            )
        }
    }
}
