/*
 * Carries out the action behind a confirmed dining queue prompt: Stop, Reset and the ticket
 * actions Call, Miss and Requeue each go through submit with the matching command action, and most
 * paths then clear the prompt. After each suspending call, nothing on screen changes unless
 * isCurrent(token) still holds. A Call ends early with a warning when the result reports recall
 * waits or no free desk. Otherwise the ticket is announced with the loaded voice, and a success
 * notice shows its number.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.R
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.R as CoreR

private suspend fun DiningQueueActivity.confirm(
    token: ShopDataScopeToken,
    value: DiningQueuePrompt,
) {
    when (value) {
        DiningQueuePrompt.Stop -> {
            submit(current = token, action = DiningQueueCommandAction.STOP)
        }
        // Reset is the only command sent with confirmedQueueClear set. Its done toast shows only
        // if the token is still current once submit returns.
        DiningQueuePrompt.Reset -> { submit(token,DiningQueueCommandAction.RESET,confirmedQueueClear=true); if(isCurrent(token))Toaster.show(getString(CoreR.string.dining_queue_reset_done)) }
        is DiningQueuePrompt.TicketAction -> when (value.action) {
            DiningQueueAction.CALL -> {
                val result = submit(current = token,
                    action = DiningQueueCommandAction.CALL,
                    ticketId = value.ticket.id)
                // A positive recallWaitCount, for example 2, shows the wait warning with that
                // count. It then returns before the ticket is read, so the shared cleanup at the
                // end is skipped.
                if (result.recallWaitCount > 0) {
                    if (isCurrent(token)) {
                        prompt = null
                        CoreProminentNoticeManager.showWarning(getString(R.string.queue_recall_wait, result.recallWaitCount))
                    }
                    return
                }
                if (result.callWaitingForDesk) {
                    if (isCurrent(token)) {
                        prompt = null
                        CoreProminentNoticeManager.showWarning(getString(R.string.queue_no_desks))
                    }
                    return
                }
                val ticket = requireNotNull(result.ticket)
                if (isCurrent(token)) {
                    speakDiningQueueCall(token, ticket, result.announcementText, voice)
                    CoreProminentNoticeManager.showSuccess(getString(R.string.queue_called, ticket.number))
                }
            }
            DiningQueueAction.MISS -> {
                submit(current = token,
                    action = DiningQueueCommandAction.MISS,
                    ticketId = value.ticket.id)
            }
            DiningQueueAction.REQUEUE -> {
                submit(current = token,
                    action = DiningQueueCommandAction.REQUEUE,
                    ticketId = value.ticket.id)
            }
        }
        else -> return
    }
    if (isCurrent(token)) {
        prompt = null
        // Only a requeue resets busy here.
        if (value is DiningQueuePrompt.TicketAction && value.action == DiningQueueAction.REQUEUE) {
            page = page.copy(busy = false)
        }
    }
}
