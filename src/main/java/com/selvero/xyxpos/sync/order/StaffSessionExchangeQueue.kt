/*
 * Runs at most one exchange at a time for each shop scope token and sn. Requests that arrive
 * during a run are coalesced, so only the newest waiting exchange runs next. Each key owns a Slot
 * whose lazily started job loops: it reads the slot's pending exchange under the slots lock, runs
 * it, and removes the slot once no newer exchange has replaced it. IllegalStateException and
 * SQLiteException are passed to failed. remove and clear cancel the jobs and drop their slots.
 */
package com.selvero.xyxpos.sync.order

import android.database.sqlite.SQLiteException
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class StaffSessionExchangeQueue(
    private val scope: CoroutineScope,
    private val failed: (String, Exception) -> Unit,
) {
    private data class Key(val token: ShopDataScopeToken, val sn: String)

    private class Slot(
        var next: suspend () -> Unit,
    ) {
        lateinit var job: Job
    }

    private val slots = mutableMapOf<Key, Slot>()

    fun request(token: ShopDataScopeToken, sn: String, exchange: suspend () -> Unit) {
        synchronized(slots) {
            val key = Key(token, sn)
            val current = slots[key]
            if (current != null) {
                // A running slot picks up the newest exchange when it finishes.
                current.next = exchange
                return
            }
            val slot = Slot(exchange)
            // The job is created LAZY and started only after the slot is stored, so its first
            // lookup finds this slot.
            slot.job = scope.launchIsolated(start = CoroutineStart.LAZY) {
                while (true) {
                    val next = synchronized(slots) {
                        // If the map no longer holds this exact slot, the job ends without
                        // touching any newer slot under the same key.
                        slots[key]?.takeIf { it === slot }?.next ?: run {
                            if (slots[key] === slot) slots.remove(key)
                            return@launchIsolated
                        }
                    }
                    try {
                        next()
                        synchronized(slots) {
                            // Removes the slot only if no newer exchange arrived during the run.
                            // For example, A runs, then B and C are requested, so next becomes C;
                            // C runs after A and B never runs.
                            if (slots[key]?.next === next) slots.remove(key)
                        }
                    } catch (ignored: CancellationException) {
                        // Rethrows only if this job itself was cancelled. Otherwise the loop goes
                        // round and reads the slot's current exchange again.
                        currentCoroutineContext().ensureActive()
                    } catch (expected: IllegalStateException) {
                        synchronized(slots) {
                            if (slots[key]?.next === next) slots.remove(key)
                        }
                        failed(sn, expected)
                    } catch (expected: SQLiteException) {
                        synchronized(slots) {
                            if (slots[key]?.next === next) slots.remove(key)
                        }
                        failed(sn, expected)
                    } catch (other: Exception) {
                        // Any other failure ends this job, so its slot is released for later requests.
                        synchronized(slots) {
                            if (slots[key] === slot) slots.remove(key)
                        }
                        throw other
                    }
                }
            }
            slots[key] = slot
            slot.job.start()
        }
    }

    /**
     * Cancels and drops every slot for this sn across all shop tokens.
     */
    fun remove(sn: String) {
        synchronized(slots) {
            slots.keys.filter { it.sn == sn }.forEach { key -> slots.remove(key)?.job?.cancel() }
        }
    }

    fun clear() {
        synchronized(slots) {
            slots.values.forEach { slot -> slot.job.cancel() }
            slots.clear()
        }
    }
}
