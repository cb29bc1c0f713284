/*
 * Keeps the queue page in step with the database while the calling coroutine runs.
 * observeDiningQueueData registers a table observer and starts a remote refresh. It then loops on
 * two channels and reloads the page on each signal. Local changes also launch refreshQueueTicket,
 * which swaps the open prompt's ticket for its reloaded copy. The observer is removed when the
 * loop is cancelled.
 */
package com.selvero.xyxpos.pos.diningqueue

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * 持续观察排队数据变化并按需刷新。
 */
internal suspend fun DiningQueueActivity.observeDiningQueueData(scope: CoroutineScope) {
    val tracker = CoreDatabaseManager.getDatabase().invalidationTracker
    val observer = DiningQueueTableObserver(
        activity = this,
        tables = arrayOf(
            "dining_queue_ticket",
            "dining_queue_counter",
            "desk_info",
            "desk_model",
            "desk_area"
        )
    )
    // Holds the last ticket refresh so that at most one runs at a time; a finished or
    // never-started job lets the next local change launch another.
    var queueTicketRefreshJob: Job? = null
    try {
        try {
            withContext(Dispatchers.IO) {
                tracker.addObserver(observer)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // 监听登记失败只记录日志，不阻断后续加载。
            CoreLogger.e("DiningQueue", "排队数据监听登记失败", error)
        }

        // Launched separately so the remote refresh does not hold up the loop below.
        scope.launch {
            refreshQueueOnStart()
        }
        // 初次启动先入队一次刷新。
        refreshRequests.trySend(Unit)

        while (true) {
            // A plain refresh request yields false and a table change yields true; when both are
            // ready, select takes the first listed clause.
            val shouldRefreshQueueTicket = select<Boolean> {
                refreshRequests.onReceive {
                    false
                }
                localChanges.onReceive {
                    true
                }
            }
            // With no shop bound, the signal is dropped without loading.
            val current = token ?: continue
            load(current, shouldRefreshQueueTicket)
            // 只在本地变更时补刷新排队小票，且同一时刻只保留一个刷新任务。
            if (shouldRefreshQueueTicket && queueTicketRefreshJob?.isActive != true) {
                queueTicketRefreshJob = scope.launchIsolated {
                    refreshQueueTicket(current)
                }
            }
        }
    } finally {
        // Reached only through cancellation or an error, since the loop never exits normally.
        tracker.removeObserver(observer)
    }
}

/**
 * On start, refreshes the queue configuration for the bound shop; with no shop bound yet there is
 * nothing to refresh.
 */
internal suspend fun DiningQueueActivity.refreshQueueOnStart() {
    val current = token ?: return
    refreshRemote(current)
}

/**
 * After a local ticket change, swaps the ticket shown by an open issue or details prompt for its
 * latest copy from the loaded snapshot. A ticket no longer in the snapshot keeps the shown copy.
 */
internal fun DiningQueueActivity.refreshQueueTicket(current: ShopDataScopeToken) {
    if (!isCurrent(current)) return
    // Waiting tickets come first, so a ticket id present in both lists resolves to its waiting
    // copy.
    val tickets = page.snapshot.waiting + page.snapshot.history
    prompt = when (val shown = prompt) {
        is DiningQueuePrompt.Issued -> tickets.firstOrNull { it.id == shown.result.ticket.id }
            ?.let { latest -> shown.copy(result = shown.result.copy(ticket = latest)) } ?: shown
        is DiningQueuePrompt.Details -> tickets.firstOrNull { it.id == shown.ticket.id }
            ?.let { latest -> DiningQueuePrompt.Details(latest) } ?: shown
        else -> shown
    }
}
