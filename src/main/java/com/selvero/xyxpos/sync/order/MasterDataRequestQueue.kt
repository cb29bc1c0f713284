/*
 * Runs at most one master data request at a time, with `lock` guarding the active run and its
 * pending follow-up. A request for the shop already running is merged into a single pending
 * policy, which starts only when the current job completes. A request for another shop cancels the
 * current job and starts right away. `isCurrent` and `hasPending` let callers check whether a
 * request id is still the active one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job

internal class MasterDataRequestQueue(
    private val scope: CoroutineScope,
    private val execute: suspend (MasterDataRequestIntent) -> Unit
) {
    /**
     * `job` is assigned in `start` before the state is published or run. `pending` is null until a
     * same-shop request arrives.
     */
    private class State(val intent: MasterDataRequestIntent) {
        lateinit var job: Job
        var pending: MasterDataRequestPolicyIntent? = null
    }

    private val lock = Any()
    private var active: State? = null

    fun enqueue(token: ShopDataScopeToken, policy: MasterDataRequestPolicyIntent) {
        synchronized(lock) {
            val current = active
            if (current != null && current.intent.shopToken == token) {
                // Same shop: fold the request into the follow-up run
                current.pending = mergeMasterDataRequests(
                    active = current.pending ?: current.intent.policy,
                    sameShopGeneration = true,
                    incoming = policy
                )
            } else {
                // `active` is cleared before cancelling, so the old job's completion handler fails
                // its identity check and drops its pending request.
                active = null
                current?.job?.cancel()
                start(token, policy)
            }
        }
    }

    private fun start(token: ShopDataScopeToken, policy: MasterDataRequestPolicyIntent) {
        val intent = MasterDataRequestIntent(
            requestId = UUID.randomUUID().toString(),
            shopToken = token,
            policy = policy
        )
        val state = State(intent)
        // The lazy start lets `active` and the completion handler be set before `execute` runs, so
        // `isCurrent` holds for this request from the body's first line.
        state.job = scope.launchIsolated(start = CoroutineStart.LAZY) { execute(state.intent) }
        active = state
        // When this run ends while still active, start the merged pending request, if any
        state.job.invokeOnCompletion {
            synchronized(lock) {
                // This also fires on cancellation; a run already replaced or cleared must not
                // start its pending request.
                if (active !== state) return@synchronized
                active = null
                state.pending?.let { start(token, it) }
            }
        }
        state.job.start()
    }

    fun isCurrent(id: String, token: ShopDataScopeToken): Boolean = synchronized(lock) {
        val intent = active?.intent ?: return@synchronized false
        intent.requestId == id && intent.shopToken == token
    }

    fun hasPending(id: String): Boolean = synchronized(lock) {
        val state = active ?: return@synchronized false
        state.intent.requestId == id && state.pending != null
    }

    fun clear() = synchronized(lock) {
        val current = active
        active = null
        current?.job?.cancel()
    }
}
