/*
 * Subscribes to OrderSyncBridge events only for the callbacks the caller passed, and delivers them
 * as debounced, merged batches while the lifecycle is resumed. Each bridge listener goes through
 * bufferRefresh, which merges the event into a pending OrderSyncRefreshBatch and, if active,
 * starts one delay job that ends in dispatchPendingRefresh. While paused, events keep accumulating
 * and the held batch is dispatched at once on the next resume. All mutable state lives inside the
 * DisposableEffect, so it starts fresh whenever an effect key changes.
 */
package com.selvero.xyxpos.core.data.order

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

private const val TAG_REFRESH_TRACE = "RefreshTrace"

@Composable
fun LifecycleAwareOrderSyncObserver(
    traceName: String = "OrderSyncObserver",
    debounceMillis: Long = 120L,
    onRemoteOrderImported: ((orderId: Long?) -> Unit)? = null,
    onRemoteOrderBatchImported: ((orderIds: Set<Long>?) -> Unit)? = null,
    onRemoteDeskStatusChanged: (() -> Unit)? = null,
    onRemoteHandoverChanged: (() -> Unit)? = null,
    onMasterDataImported: (() -> Unit)? = null,
    onSettlementConfigChanged: (() -> Unit)? = null,
    onInventoryChanged: (() -> Unit)? = null,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived listeners call the newest lambdas without
    // restarting the effect.
    val currentRemoteCallback by rememberUpdatedState(onRemoteOrderImported)
    val currentRemoteBatchCallback by rememberUpdatedState(onRemoteOrderBatchImported)
    val currentDeskStatusCallback by rememberUpdatedState(onRemoteDeskStatusChanged)
    val currentHandoverCallback by rememberUpdatedState(onRemoteHandoverChanged)
    val currentMasterDataCallback by rememberUpdatedState(onMasterDataImported)
    val currentSettlementConfigCallback by rememberUpdatedState(onSettlementConfigChanged)
    val currentInventoryCallback by rememberUpdatedState(onInventoryChanged)
    // These flags, not the lambdas, are effect keys: switching a callback between null and
    // non-null re-registers listeners, while replacing one non-null lambda with another does not.
    val observeOrders = onRemoteOrderImported != null || onRemoteOrderBatchImported != null
    val observeDesks = onRemoteDeskStatusChanged != null
    val observeHandover = onRemoteHandoverChanged != null
    val observeMasterData = onMasterDataImported != null
    val observeSettlementConfig = onSettlementConfigChanged != null
    val observeInventory = onInventoryChanged != null

    DisposableEffect(
        lifecycleOwner,
        traceName,
        debounceMillis,
        observeOrders,
        observeDesks,
        observeHandover,
        observeMasterData,
        observeSettlementConfig,
        observeInventory,
    ) {
        // Shared by the nested functions and the coroutines they launch; a new set exists for each
        // effect run.
        var active = false
        var disposed = false
        var refreshJob: Job? = null
        var pendingRefresh = OrderSyncRefreshBatch()

        fun dispatchPendingRefresh() {
            // A batch equal to a freshly constructed one means nothing is pending.
            if (!active || disposed || pendingRefresh == OrderSyncRefreshBatch()) return
            val refresh = pendingRefresh
            // Reset before invoking callbacks so any event buffered during them lands in the next
            // batch instead of being lost.
            pendingRefresh = OrderSyncRefreshBatch()
            // Runs all callbacks in one mutable snapshot, so their state writes are applied
            // together when the block ends.
            Snapshot.withMutableSnapshot {
                if (refresh.masterData) currentMasterDataCallback?.invoke()
                if (refresh.settlementConfig) currentSettlementConfigCallback?.invoke()
                if (refresh.inventory) currentInventoryCallback?.invoke()
                if (refresh.orders) {
                    currentRemoteBatchCallback?.invoke(refresh.orderIds)
                    // The single-id callback gets an id only when exactly one was buffered: {5}
                    // gives 5, while {5, 7} or null gives null.
                    currentRemoteCallback?.invoke(refresh.orderIds?.singleOrNull())
                }
                if (refresh.desks) currentDeskStatusCallback?.invoke()
                if (refresh.handover) currentHandoverCallback?.invoke()
            }
        }

        fun bufferRefresh(update: OrderSyncRefreshBatch.() -> OrderSyncRefreshBatch) {
            // Taken before the coroutine hop so the logged delay covers both the hop and the
            // debounce wait.
            val receivedAt = SystemClock.elapsedRealtime()
            scope.launchIsolated {
                // The coroutine can run after onDispose, so a disposed effect must not gather new
                // work.
                if (disposed) return@launchIsolated
                pendingRefresh = pendingRefresh.update()
                if (!active) {
                    // While inactive, order refreshes collapse into a full reload.
                    if (pendingRefresh.orders) {
                        pendingRefresh = pendingRefresh.copy(orderIds = null)
                    }
                    return@launchIsolated
                }
                // No restart: later events merge into pendingRefresh and ride the running job.
                // With 120 ms, events at 0 and 50 ms both dispatch once, about 120 ms after the
                // first.
                if (refreshJob?.isActive == true) return@launchIsolated
                refreshJob = scope.launchIsolated {
                    // A negative debounceMillis is treated as zero.
                    delay(debounceMillis.coerceAtLeast(0L))
                    // The job may resume after a pause or dispose that did not manage to cancel it
                    // first.
                    if (!active || disposed) return@launchIsolated
                    // Cleared before dispatching so an event arriving afterwards starts a new job.
                    refreshJob = null
                    CoreLogger.perf(
                        tag = TAG_REFRESH_TRACE,
                        message = "order_sync_callback page=$traceName type=batch orders=${pendingRefresh.orders} desks=${pendingRefresh.desks} inventory=${pendingRefresh.inventory} delay=${SystemClock.elapsedRealtime() - receivedAt}ms",
                    )
                    dispatchPendingRefresh()
                }
            }
        }

        fun setActive(nextActive: Boolean) {
            // Repeated lifecycle events are ignored.
            if (active == nextActive) return
            active = nextActive
            CoreLogger.perf(tag = TAG_REFRESH_TRACE, message = "order_sync_observer page=$traceName active=$active")
            if (active) {
                // Resume flushes whatever was held during the pause immediately, without a
                // debounce.
                dispatchPendingRefresh()
            } else {
                // Pausing drops the timer but keeps pendingRefresh, so that work is delivered on
                // the next resume.
                refreshJob?.cancel()
                refreshJob = null
            }
        }

        val remoteOrderListener: (Long?) -> Unit = { orderId ->
            bufferRefresh { withOrder(orderId) }
        }
        val remoteDeskStatusListener: () -> Unit = {
            bufferRefresh { copy(desks = true) }
        }
        val remoteHandoverListener: () -> Unit = {
            bufferRefresh { copy(handover = true) }
        }
        val masterDataListener: () -> Unit = {
            bufferRefresh { copy(masterData = true) }
        }
        val settlementConfigListener: () -> Unit = {
            bufferRefresh { copy(settlementConfig = true) }
        }
        val inventoryListener: () -> Unit = {
            bufferRefresh { copy(inventory = true) }
        }

        // Only categories with a callback are subscribed.
        if (observeOrders) OrderSyncBridge.registerRemoteOrderImportedListener(remoteOrderListener)
        if (observeDesks) OrderSyncBridge.registerRemoteDeskStatusChangedListener(remoteDeskStatusListener)
        if (observeHandover) OrderSyncBridge.registerRemoteHandoverChangedListener(remoteHandoverListener)
        if (observeMasterData) OrderSyncBridge.registerMasterDataImportedListener(masterDataListener)
        if (observeSettlementConfig) OrderSyncBridge.registerSettlementConfigChangedListener(settlementConfigListener)
        if (observeInventory) OrderSyncBridge.registerInventoryChangedListener(inventoryListener)

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> setActive(true)
                // ON_DESTROY also deactivates, so nothing is dispatched into a destroyed owner
                // before onDispose runs.
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_DESTROY,
                -> setActive(false)

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        // If addObserver already delivered ON_RESUME, the equality guard in setActive makes this
        // call a no-op; otherwise it sets the starting state.
        val initiallyActive = lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        setActive(initiallyActive)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            // Set before the listeners are removed so any already queued buffer coroutine returns
            // without touching state.
            disposed = true
            refreshJob?.cancel()
            // All six listeners are unregistered whatever was registered above.
            OrderSyncBridge.unregisterRemoteOrderImportedListener(remoteOrderListener)
            OrderSyncBridge.unregisterRemoteDeskStatusChangedListener(remoteDeskStatusListener)
            OrderSyncBridge.unregisterRemoteHandoverChangedListener(remoteHandoverListener)
            OrderSyncBridge.unregisterMasterDataImportedListener(masterDataListener)
            OrderSyncBridge.unregisterSettlementConfigChangedListener(settlementConfigListener)
            OrderSyncBridge.unregisterInventoryChangedListener(inventoryListener)
        }
    }
}
