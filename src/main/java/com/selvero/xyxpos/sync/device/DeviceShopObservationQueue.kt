/*
 * Consumes values one at a time for the current shop data binding and drops work whose binding or
 * runtime owner is no longer current. offer keeps values in an insertion-ordered map per binding
 * token, where a newer value for a key replaces the pending one. A lazily started coroutine drains
 * that map. A newer binding, or a different owner for the same binding, clears every group and
 * cancels its job. A finished drain either starts a replacement for leftover values or discards
 * its group.
 */
package com.selvero.xyxpos.sync.device

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

internal class DeviceShopObservationQueue<K, V : Any>(
    private val scope: CoroutineScope,
    private val bindingToken: (K) -> ShopDataScopeToken,
    private val currentBinding: () -> ShopDataScopeToken?,
    private val runtimeOwner: (V) -> Any,
    private val currentRuntimeOwner: () -> Any?,
    private val consume: suspend (V) -> Unit,
    private val failed: (V, Exception) -> Unit
) {
    private val lock = Any()
    private val groups = linkedMapOf<ShopDataScopeToken, Pending<K, V>>()
    private var latestBinding: ShopDataScopeToken? = null

    fun offer(key: K, value: V) {
        val token = bindingToken(key)
        val owner = runtimeOwner(value)
        if (!scope.isActive || currentBinding() != token) return
        var drain: Job? = null
        val stale = mutableListOf<Job>()
        synchronized(lock) {
            if (currentRuntimeOwner() !== owner) return
            // A token with a lower generation than the latest one seen is ignored, for example
            // generation 3 after 4.
            latestBinding?.let { if (it.generation > token.generation) return }
            val switched = latestBinding != token ||
                run {
                    val group = groups[token] ?: return@run false
                    group.owner != null && group.owner !== owner
                }
            if (switched) {
                groups.values.forEach { group ->
                    group.values.clear()
                    group.job?.let(stale::add)
                }
                groups.clear()
                latestBinding = token
            }
            val group = groups.getOrPut(token) { Pending(owner) }
            group.values[key] = value
            val job = group.job
            // A live job is still draining this group and will pick up the new value, so only a
            // missing or finished job gets a new drain.
            if (job == null || job.isCompleted) drain = createDrain(token, group)
        }
        stale.forEach { it.cancel() }
        drain?.start()
    }

    private fun createDrain(token: ShopDataScopeToken, group: Pending<K, V>): Job {
        val job = scope.launchIsolated(start = CoroutineStart.LAZY) { drain(token, group) }
        group.job = job
        job.invokeOnCompletion {
            val bindingActive = scope.isActive && currentBinding() == token
            var replacement: Job? = null
            synchronized(lock) {
                // Skips completions of jobs that were replaced, or whose group a switch in offer
                // already removed.
                if (groups[token] !== group || group.job !== job) return@synchronized
                group.job = null
                // Values are left over when the drain was cancelled or returned early. They are
                // drained again only if the binding, the latest token and the owner all still
                // match; otherwise they are dropped with the group.
                if (bindingActive && latestBinding == token && currentRuntimeOwner() === group.owner && group.values.isNotEmpty()) {
                    if (scope.isActive) replacement = createDrain(token, group)
                } else {
                    group.values.clear()
                    groups.remove(token)
                }
            }
            replacement?.start()
        }
        return job
    }

    private suspend fun drain(token: ShopDataScopeToken, group: Pending<K, V>) {
        while (true) {
            coroutineContext.ensureActive()
            if (currentBinding() != token || currentRuntimeOwner() !== group.owner) return
            val value = synchronized(lock) {
                if (groups[token] !== group) return
                // Removing the emptied group makes the next offer create a fresh group and drain.
                val item = group.values.entries.firstOrNull() ?: run {
                    groups.remove(token)
                    return
                }
                group.values.remove(item.key)
            } ?: return
            try {
                consume(value)
            } catch (failure: CancellationException) {
                // If the coroutine itself was cancelled, this rethrows and ends the loop;
                // otherwise the cancellation counts as an ordinary failure of this value.
                coroutineContext.ensureActive()
                reportFailure(token, value, failure)
            } catch (failure: Exception) {
                reportFailure(token, value, failure)
            }
        }
    }

    private fun reportFailure(token: ShopDataScopeToken, value: V, failure: Exception) {
        try {
            failed(value, failure)
        } catch (callbackFailure: Exception) {
            // An exception from the callback is attached to the original failure and logged, so it
            // never escapes the drain loop.
            if (callbackFailure !== failure) failure.addSuppressed(callbackFailure)
            CoreLogger.e("DeviceShopObservationQueue", "报告设备观察失败 binding=$token value=$value", failure)
        }
    }

    private class Pending<K, V>(val owner: Any) {
        val values = linkedMapOf<K, V>()
        var job: Job? = null
    }
}
