/*
 * Builds the in-store order list page in two layers. StoreOrderListScreen shows a lightweight
 * shell, attaches the runtime screen only after the first frame, and recreates that runtime under
 * a key whenever the shop scope epoch changes. Inside the runtime screen, runtimeReloadTrigger
 * drives a produceState that loads or incrementally recovers the list. lastSuccessfulReloadTrigger
 * then releases detail loading, filter-index loading and the settled check, while a second
 * produceState builds the filtered presentation. Remote order batches, a return from the stopped
 * state, finished refunds or cancels and retry taps all move through that single counter.
 * Top-level helpers read and write Compose state, open the order activity through the router,
 * submit refunds or cancels through the operation coordinator and queue receipt prints.
 */
package com.selvero.xyxpos.pos.orderlist

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.FlowTraceContent
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback4
import com.selvero.xyxpos.core.ui.authorization.authorizedCallbackBy
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType
import com.selvero.xyxpos.pos.dialog.CancelOrderDialog
import com.selvero.xyxpos.pos.order.TerminalOrderDetailScreen
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR
import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import kotlinx.coroutines.CoroutineScope
import android.os.Bundle
import androidx.compose.runtime.State
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.core.util.OrderUtil
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.hjq.toast.Toaster

private const val STORE_ORDER_INCREMENTAL_BATCH_LIMIT = 8
/**
 * The same texts appear as literal tags in the CoreLogger.perf calls below: PageTrace for
 * first-draw and content-ready timings, and RefreshTrace for list, detail and filter-index
 * reloads.
 */
private const val TAG_PAGE_TRACE = "PageTrace"
private const val TAG_REFRESH_TRACE = "RefreshTrace"

/**
 * Entry composable. status defaults to the snapshot's selected status. A non-null orderId asks the
 * page to open on that order, and it is passed down as initialRequestedOrderId.
 */
@Composable
fun StoreOrderListScreen(
    modifier: Modifier = Modifier,
    state: StoreOrderListUiState = StoreOrderRuntimeData.emptyListUiState(),
    status: StoreOrderStatus? = state.selectedStatus,
    orderId: Long? = null
) {
    // Remembered once, so it marks when this screen first composed. It is passed down as
    // runtimeTraceStart, and every PageTrace cost is measured from it.
    val startedAt = remember { SystemClock.elapsedRealtime() }
    val trace = LocalFlowTrace.current
    // The shop scope state carries an epoch. A new epoch means the shop data scope changed, and
    // everything keyed on it below is rebuilt.
    val shopScope by StoreOrderRuntimeBridge.shopScopeState.collectAsStateWithLifecycle()
    // Captured only on the first composition. Only runtime content for this epoch may reuse the
    // state passed in by the caller, because that state was built for the original shop.
    val initialEpoch = remember {
        shopScope.epoch
    }
    // Before the scope state is initialized, the id is read directly from ShopDataScope. It may be
    // null, and the runtime screen treats null as having no shop.
    val shopId = if (shopScope.initialized) shopScope.shopId else ShopDataScope.currentShopIdOrNull()

    // Goes true once, after the first frame, and never goes back. It decides whether the runtime
    // screen is composed at all.
    val runtimeAttached = remember { mutableStateOf(false) }
    // While this is false, the first-frame shell stays composed under the runtime content. It is
    // reset on each epoch change so the shell covers the rebuilt runtime until that runtime draws.
    val runtimeDrawn = remember { mutableStateOf(false) }
    // Keyed on the epoch, so every shop change creates a fresh false value. PageContentPriority
    // then reports undrawn content until the new runtime calls onInitialContentDrawn.
    val contentDrawn = remember(shopScope.epoch) { mutableStateOf(false) }

    FlowTraceContent(
        "order.screen",
        "runtimeAttached=${runtimeAttached.value} runtimeDrawn=${runtimeDrawn.value} contentDrawn=${contentDrawn.value}"
    )
    PageContentPriority(contentDrawn.value)
    // Attach the runtime content only after the first frame has been drawn.
    CoreLaunchedEffect(Unit) {
        // withFrameNanos suspends until the next frame. The shell is therefore composed and shown
        // before the heavier runtime tree joins the composition.
        withFrameNanos { }
        runtimeAttached.value = true
        trace?.event("order.runtime_attach_requested")
    }
    // On the first run the epoch equals initialEpoch, so nothing changes. A later epoch clears
    // runtimeDrawn so the shell reappears for the rebuilt runtime.
    CoreLaunchedEffect(shopScope.epoch) {
        if (shopScope.epoch != initialEpoch) {
            runtimeDrawn.value = false
        }
    }
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The shell and the runtime are siblings in the same Box. The runtime is composed after
        // the shell, so it draws on top, and the shell is dropped once the runtime reports its
        // first draw.
        if (!runtimeDrawn.value) {
            StoreOrderListFirstFrameShell(modifier = Modifier.fillMaxSize())
        }
        if (runtimeAttached.value) {
            // Recreate the runtime content whenever the shop scope changes.
            key(shopScope.epoch) {
                // For example, if the scope moves from epoch 3 to 4, the new runtime starts from
                // the empty list state instead of the caller's snapshot of shop 3.
                val runtimeState = if (shopScope.epoch == initialEpoch) {
                    state
                } else {
                    StoreOrderRuntimeData.emptyListUiState()
                }
                // The two callbacks close over this screen's flags. runtimeDrawn ends the shell,
                // and contentDrawn feeds PageContentPriority.
                StoreOrderListRuntimeScreen(
                    modifier = Modifier.fillMaxSize(),
                    initialState = runtimeState,
                    initialSelectedStatus = status ?: runtimeState.selectedStatus,
                    initialRequestedOrderId = orderId,
                    currentShopId = shopId,
                    runtimeTraceStart = startedAt,
                    onRuntimeContentDrawn = { runtimeDrawn.value = true },
                    onInitialContentDrawn = { contentDrawn.value = true }
                )
            }
        }
    }
}

/**
 * Loads, refreshes and presents the store order list, keeping the selected order detail,
 * the filter index and the operation dialogs in sync with remote order changes.
 */
@Composable
private fun StoreOrderListRuntimeScreen(
    modifier: Modifier,
    initialState: StoreOrderListUiState,
    initialSelectedStatus: StoreOrderStatus,
    initialRequestedOrderId: Long?,
    currentShopId: Long?,
    runtimeTraceStart: Long,
    onRuntimeContentDrawn: () -> Unit,
    onInitialContentDrawn: () -> Unit,
) {
    val pageFlow = LocalFlowTrace.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Captured on each composition. The authorized callbacks and the operations below receive it
    // so they can refuse to act once the shop scope has moved on.
    val shopDataScopeToken = ShopDataScope.captureTokenOrNull()
    val tableDisplayAreaRevision by TableDisplayAreaSettingsStore.revision.collectAsStateWithLifecycle()
    // A cached value is used when present. With no shop, the default settings are used so the
    // presentation can still build. With a shop but no cache, the value is null, and the
    // presentation waits for the read below.
    val initialAreaSettings =
        TableDisplayAreaSettingsStore.peek()
            ?: if (currentShopId == null) TableDisplayAreaSettings() else null
    // Runs again when the shop id or the settings revision changes. It reads the stored settings
    // on the IO dispatcher, and only when there is a shop.
    val areaSettings by produceState<TableDisplayAreaSettings?>(
        initialAreaSettings,
        currentShopId,
        tableDisplayAreaRevision,
    ) {
        if (currentShopId != null) {
            value = withContext(Dispatchers.IO) {
                TableDisplayAreaSettingsStore.read(context)
            }
        }
    }
    val orderReceiveSourceRevision by OrderReceiveSourcePreferenceStore.revision.collectAsStateWithLifecycle()
    // A null or non-positive shop id falls back to accepting ALL sources. The stored preference is
    // re-read when the revision counter moves.
    val receiveSources =
        remember(context, currentShopId, orderReceiveSourceRevision) {
            currentShopId
                ?.takeIf { it > 0L }
                ?.let { shopId -> OrderReceiveSourcePreferenceStore.read(context, shopId).sources }
                ?: setOf(OrderReceiveSource.ALL)
        }
    // null means every order source is accepted
    val acceptedOrderSources =
        remember(receiveSources) {
            // For example, {ALL} gives null, which means no narrowing, while {ONLINE, POS} stays a
            // set that the presentation filters by.
            receiveSources.takeUnless { it.contains(OrderReceiveSource.ALL) }
        }
    // Compared later with uiState.sourceOrderRevision. The presentation only counts as settled
    // when the list was loaded at the latest order revision.
    val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    // Remembered for the screen's lifetime. It holds the target of the refund or cancel in
    // progress and releases it after the matching reload.
    val operationCoordinator = remember { StoreOrderOperationCoordinator() }
    // Passed to the list content inverted, so operation buttons stay disabled from submit until
    // the post-operation reload finishes or the operation fails.
    var operationInFlight by remember { mutableStateOf(false) }
    // Every increment changes a key of the list produceState below, which starts a new load. It is
    // the single counter that all reload sources bump.
    var runtimeReloadTrigger by remember { mutableIntStateOf(0) }
    // Starts at -1 so it matches no trigger before the first load succeeds. Detail loading,
    // filter-index loading and the settled check all wait for it to equal runtimeReloadTrigger.
    var lastSuccessfulReloadTrigger by remember { mutableIntStateOf(-1) }
    // Set by a failed reload and cleared by any new reload or retry. It takes part in the error
    // text shown by the list and decides which retry the retry tap performs.
    var listReloadError by remember { mutableStateOf<String?>(null) }
    // Order ids the next reload needs to recover. An empty set means nothing specific changed.
    // null means unknown, which pushes the reload to the full path unless the order revision
    // moved.
    var pendingChangedOrderIds by remember { mutableStateOf<Set<Long>?>(emptySet()) }
    // Keyed on the shop id, so a shop change drops the index and its error.
    var filterIndex by remember(currentShopId) { mutableStateOf<StoreOrderFilterIndex?>(null) }
    var filterIndexLoadError by remember(currentShopId) { mutableStateOf<String?>(null) }
    // Zero means no one explicitly asked for the index, so its build waits for the page
    // transition. Tapping a filter that needs the index, or retrying, bumps it. An accepted index
    // resets it to 0.
    var filterIndexRequestTrigger by remember { mutableIntStateOf(0) }
    // A cache entry is only looked up when the caller's state is not ready yet. A ready state is
    // used as it is.
    val initialListCacheEntry =
        remember(currentShopId, initialState) {
            if (initialState.contentReady) {
                null
            } else {
                StoreOrderRuntimeData.peekListCacheEntry(currentShopId)
            }
        }
    // When a specific order was requested, the cached filters are replaced with the default filter
    // at the route status, and the presentation is emptied. Cached filters from the last visit
    // then cannot hide the requested order, and the presentation is rebuilt.
    val initialUiState =
        remember(initialState, initialListCacheEntry, initialRequestedOrderId) {
            val baseState = initialListCacheEntry?.uiState ?: initialState
            if (initialRequestedOrderId == null) {
                baseState
            } else {
                baseState.copy(
                    filterState =
                        StoreOrderRuntimeData.emptyListUiState().filterState.copy(
                            selectedOrderStatus = initialSelectedStatus,
                        ),
                    presentationState = StoreOrderListPresentationUiState(),
                )
            }
        }
    // Identifies the query window the displayed list belongs to. Without a cache entry it is
    // Long.MIN_VALUE, so the first reload takes the full path unless
    // currentStoreOrderQueryWindowToken() returns that same value.
    var displayedQueryWindowToken by remember(initialState, initialListCacheEntry) {
        mutableStateOf(initialListCacheEntry?.queryWindowToken ?: Long.MIN_VALUE)
    }
    // The prefetch waits for the first frame and for the page transition to go idle, so it does
    // not compete with opening the page.
    CoreLaunchedEffect(Unit) {
        withFrameNanos { }
        CorePageTransitionGate.awaitTransitionIdle()
        CoreCacheWarmupCoordinator.prefetchLatestLanOperationalState()
    }
    // Setting the id set to null before bumping the trigger makes the next reload treat the
    // changed ids as unknown.
    val reloadAll: () -> Unit = {
        pendingChangedOrderIds = null
        runtimeReloadTrigger += 1
    }
    // Every imported remote batch drops the affected detail states and the whole filter index,
    // clears all list-level errors, and records which ids to recover. It then bumps the trigger,
    // and the list reload does the rest.
    LifecycleAwareOrderSyncObserver(
        "StoreOrderList",
        500L,
        // A null id set (a collapsed or full resync, including one buffered while stopped) reloads
        // everything.
        onRemoteOrderBatchImported = { changedOrderIds: Set<Long>? ->
            StoreOrderRuntimeData.invalidateDetailUiStates(currentShopId, changedOrderIds)
            StoreOrderRuntimeData.invalidateFilterIndex(currentShopId)
            filterIndex = null
            filterIndexLoadError = null
            listReloadError = null
            pendingChangedOrderIds = changedOrderIds
            runtimeReloadTrigger += 1
            val changedSummary: Any = changedOrderIds?.size ?: "all"
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_trigger source=remote_order batch=$changedSummary version=$runtimeReloadTrigger",
            )
        },
    )
    // A local flag, captured by the observer, remembers an ON_STOP. Only the next ON_START after a
    // stop forces a reload, so the first start after composition does nothing.
    DisposableEffect(lifecycleOwner) {
        var stopped = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> stopped = true
                Lifecycle.Event.ON_START -> if (stopped) {
                    stopped = false
                    StoreOrderRuntimeData.invalidateFilterIndex(currentShopId)
                    filterIndex = null
                    filterIndexLoadError = null
                    listReloadError = null
                    // null ids plus a new trigger mean the reload cannot assume which orders
                    // changed while the screen was stopped.
                    pendingChangedOrderIds = null
                    runtimeReloadTrigger += 1
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the lifecycle owner changes or the screen leaves
        // composition, so a stale observer never bumps this screen's trigger.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The list producer. Its keys include runtimeReloadTrigger, so every bump starts a new run,
    // and produceState cancels the run that was still in progress.
    val uiState by produceState(initialUiState, initialState, initialSelectedStatus, runtimeReloadTrigger) {
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_list start trigger=$runtimeReloadTrigger selectedStatus=$initialSelectedStatus",
        )
        // The order revision, query window and pricing revision are captured before any loading.
        // storeListCacheEntry later compares them again, so a load that raced with a change is
        // rejected as stale.
        val expectedOrderRevision = OrderSyncBridge.currentOrderRevision()
        val expectedQueryWindowToken = currentStoreOrderQueryWindowToken()
        val expectedPricingRevision = currentStoreOrderPricingRevision()
        val contentReady = value.contentReady
        // Fast path for the very first run only. A ready snapshot whose cache entry is still
        // current is kept without loading, and lastSuccessfulReloadTrigger becomes 0, which
        // releases detail and filter-index loading at once.
        if (
            runtimeReloadTrigger == 0 &&
            contentReady &&
            StoreOrderRuntimeData.isListCacheEntryCurrent(initialListCacheEntry)
        ) {
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_list finish trigger=0 result=fresh_snapshot cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
            listReloadError = null
            lastSuccessfulReloadTrigger = runtimeReloadTrigger
            return@produceState
        }
        // The refreshing flag is only raised when nothing is shown yet, so later reloads refresh
        // silently behind the existing list.
        if (!contentReady) {
            value = value.copy(refreshing = true)
        }
        // The order under an active refund or cancel, if any, is added to the recovery set below.
        val activeOrderId = operationCoordinator.activeTarget()?.orderId
        val currentState = value
        val displayedToken = displayedQueryWindowToken
        // null when there is no shop. Otherwise it holds the ids the sync bridge reports as
        // changed between the snapshot's revision and the captured one.
        val changedSinceSnapshot =
            currentShopId?.let { shopId ->
                OrderSyncBridge.changedOrderIdsSince(
                    shopId,
                    currentState.sourceOrderRevision,
                    expectedOrderRevision,
                )
            }
        // If the snapshot is at revision 7 and the bridge is at 9, the ids changed between 7 and 9
        // are used. If both are 9, the ids left by the remote observer or an operation are used
        // instead. With changed {5} and active order 8, recovery covers {5, 8}, and null stays
        // null.
        val changedOrderIds =
            if (currentState.sourceOrderRevision != expectedOrderRevision) {
                changedSinceSnapshot
            } else {
                pendingChangedOrderIds
            }
        // the order under an active operation is always refreshed as well
        val recoveryOrderIds =
            changedOrderIds?.let { if (activeOrderId == null) it else it + activeOrderId }
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_recovery from=${currentState.sourceOrderRevision} to=$expectedOrderRevision " +
                "changed=${recoveryOrderIds?.size ?: "unknown"} sameWindow=${displayedToken == expectedQueryWindowToken}",
        )
        // Written inside the IO block and read by the finish log afterwards. It only records which
        // path ran.
        var reloadMode = "full"
        val result =
            try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        // The incremental path needs shown content, a known set of ids and the
                        // same query window as the displayed list. For example, if the window
                        // token moved, a full load by status runs even when the ids are known.
                        if (contentReady && recoveryOrderIds != null && displayedToken == expectedQueryWindowToken) {
                            reloadMode = "incremental"
                            StoreOrderRuntimeData.recoverListUiState(currentShopId, currentState, recoveryOrderIds)
                        } else {
                            StoreOrderRuntimeData.loadListUiState(currentShopId, initialSelectedStatus)
                        }
                    },
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown so a superseded run ends quietly. Any other throwable
                // becomes a failed result handled just below.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
        // On failure, the state is still marked content-ready, with the error message, so the
        // shell and spinner end. The prominent notice is only shown when a list was already on
        // screen. A first load only shows the inline error.
        val loadedState =
            result.getOrElse { error ->
                CoreLogger.e("StoreOrderList", "\u5e97\u5185\u8ba2\u5355\u5217\u8868\u5237\u65b0\u5931\u8d25", error)
                // Uses the request failure text when the error carries one, otherwise the generic
                // failed-to-load string.
                val message =
                    requestFailureTextOrNull(error)?.resolve(context)
                        ?: context.getString(R.string.pos_failed_to_load_order_list)
                value = value.copy(contentReady = true, refreshing = false, loadErrorMessage = message)
                CoreLogger.perf(
                    "RefreshTrace",
                    "store_order_list finish trigger=$runtimeReloadTrigger result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                listReloadError = message
                if (contentReady) {
                    CoreProminentNoticeManager.showError(message)
                }
                return@produceState
            }
        // The loaded state is stamped with the order revision captured at the start, which the
        // settled check compares against orderRevision.
        val refreshedState =
            loadedState.copy(
                contentReady = true,
                refreshing = false,
                loadErrorMessage = null,
                sourceOrderRevision = expectedOrderRevision,
            )
        // The current value is normalized the same way, so the comparison only sees real data
        // differences, not flag differences.
        val settledCurrentState = value.copy(contentReady = true, refreshing = false, loadErrorMessage = null)
        // Runs on the Default dispatcher. When the snapshots are equal, the current object is kept
        // as the value, so keys built from uiState fields do not change needlessly.
        val snapshotChanged = withContext(Dispatchers.Default) { refreshedState != settledCurrentState }
        val cacheCandidate = if (snapshotChanged) refreshedState else settledCurrentState
        // The last flag asks for a write when the data changed or nothing was shown before. A
        // false result marks the captured revisions as outdated.
        val cacheAccepted =
            withContext(Dispatchers.Default) {
                StoreOrderRuntimeData.storeListCacheEntry(
                    currentShopId,
                    cacheCandidate,
                    expectedOrderRevision,
                    expectedQueryWindowToken,
                    expectedPricingRevision,
                    snapshotChanged || !contentReady,
                )
            }
        if (!cacheAccepted) {
            // the snapshot is outdated: drop derived caches and load again
            StoreOrderRuntimeData.invalidateDetailUiStates(currentShopId, null)
            StoreOrderRuntimeData.invalidateFilterIndex(currentShopId)
            // The whole dependent state is reset, and the trigger is bumped from inside the
            // running producer. That change of key cancels and restarts this producer with a full
            // reload, which is why it returns right away.
            filterIndex = null
            filterIndexLoadError = null
            pendingChangedOrderIds = null
            runtimeReloadTrigger += 1
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_list finish trigger=${runtimeReloadTrigger - 1} result=stale_snapshot " +
                    "expectedRevision=$expectedOrderRevision actualRevision=${OrderSyncBridge.currentOrderRevision()} " +
                    "expectedWindow=$expectedQueryWindowToken actualWindow=${currentStoreOrderQueryWindowToken()}",
            )
            return@produceState
        }
        // Updated only after the cache accepted the snapshot, so the next incremental check
        // compares against a window the list really shows.
        displayedQueryWindowToken = expectedQueryWindowToken
        // When data is unchanged and content was already ready, value is left untouched, and
        // nothing recomposes.
        if (snapshotChanged) {
            value = refreshedState
        } else if (!contentReady) {
            value = settledCurrentState
        }
        listReloadError = null
        // The point where a reload counts as finished. The detail loader, the filter-index loader,
        // the settled check and the operation release all key on this equality.
        lastSuccessfulReloadTrigger = runtimeReloadTrigger
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_list finish trigger=$runtimeReloadTrigger mode=$reloadMode orders=${refreshedState.orders.size} " +
                "details=${refreshedState.orderDetails.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms",
        )
    }
    // The coordinator returns non-null when a kept operation was bound to this reload trigger.
    // Only then are the operation buttons enabled again.
    CoreLaunchedEffect(lastSuccessfulReloadTrigger) {
        if (operationCoordinator.finishSuccessfulRefresh(lastSuccessfulReloadTrigger) != null) {
            operationInFlight = false
        }
    }
    // Whether the snapshot's selected status can stand for the route's status. If not, no
    // selection or detail is reused from the snapshot.
    val initialSnapshotMatchesRoute =
        remember(initialUiState, initialSelectedStatus) {
            canReuseStoreOrderSnapshotSelection(
                initialUiState.filterState.selectedOrderStatus,
                initialSelectedStatus,
            )
        }
    // An explicitly requested order wins. Otherwise, a matching snapshot supplies its remembered
    // selection. Otherwise nothing is selected until the list settles.
    val initialSelectionId =
        remember(initialUiState, initialSnapshotMatchesRoute, initialSelectedStatus, initialRequestedOrderId) {
            when {
                initialRequestedOrderId != null -> initialRequestedOrderId
                initialSnapshotMatchesRoute ->
                    resolveStoreOrderInitialSelectionId(initialUiState.stableIndex, initialSelectedStatus)
                else -> null
            }
        }
    // Cached detail facts are only trusted when the snapshot matches the route, is ready, and its
    // cache entry is still current.
    val initialDetailFactsReusable =
        remember(initialListCacheEntry, initialUiState, initialSnapshotMatchesRoute) {
            initialSnapshotMatchesRoute &&
                initialUiState.contentReady &&
                StoreOrderRuntimeData.isListCacheEntryCurrent(initialListCacheEntry)
        }
    val initialDetailFacts =
        remember(currentShopId, initialSelectionId, initialDetailFactsReusable) {
            if (initialDetailFactsReusable) {
                StoreOrderRuntimeData.peekDetailOrderFacts(currentShopId, initialSelectionId)
            } else {
                null
            }
        }
    var selectedOrderId by remember { mutableStateOf(initialSelectionId) }
    // Keyed on the requested id. A requested order may load its detail at once. Otherwise loading
    // waits until the list is drawn or an item is clicked.
    var detailMayLoad by remember(initialRequestedOrderId) { mutableStateOf(initialRequestedOrderId != null) }
    // Seeded with the reused detail facts, so a returning visit can show the selected detail
    // before any loading.
    var detailCache by remember {
        mutableStateOf<Map<Long, StoreOrderDetailUiState>>(initialDetailFacts?.let { mapOf(it.id to it) } ?: emptyMap())
    }
    // The order whose detail shows a loading state. It is only set when no detail facts are
    // available to show in the meantime.
    var detailLoadingOrderId by remember { mutableStateOf<Long?>(null) }
    var detailErrors by remember { mutableStateOf(emptyMap<Long, String>()) }
    // Per order, the number of times a load was retried because no revision token could be
    // captured. Pruned to ids still in the list, and cleared on success or a manual retry.
    var detailRevisionRetryCounts by remember { mutableStateOf(emptyMap<Long, Int>()) }
    // When these two counters differ, the next detail run is a forced reload that ignores the
    // cached detail. The run then copies the trigger into lastRequestedDetailRetry.
    var lastRequestedDetailRetry by remember { mutableIntStateOf(0) }
    var detailRetryTrigger by remember { mutableIntStateOf(0) }
    var filterDrawerVisible by remember { mutableStateOf(false) }
    var dateRangeDialogVisible by remember { mutableStateOf(false) }
    var refundDialog by remember { mutableStateOf(StoreOrderRefundDialogPresentation()) }
    var cancelTarget by remember { mutableStateOf<StoreOrderOperationTarget?>(null) }
    // Holds the cancel target only while its submit coroutine runs.
    var pendingCancelTarget by remember { mutableStateOf<StoreOrderOperationTarget?>(null) }
    var cancelSubmitting by remember { mutableStateOf(false) }
    // Enabled only while some overlay is open. Each back press closes one overlay, in priority
    // order. A cancel dialog that is submitting is not closed, and the refund dialog is only
    // dismissed through dismissIfIdle.
    BackHandler(
        filterDrawerVisible || dateRangeDialogVisible || refundDialog.target != null || cancelTarget != null,
    ) {
        if (cancelTarget != null && !cancelSubmitting) {
            cancelTarget = null
        } else if (dateRangeDialogVisible) {
            dateRangeDialogVisible = false
        } else if (refundDialog.target != null) {
            refundDialog = refundDialog.dismissIfIdle()
        } else if (filterDrawerVisible) {
            filterDrawerVisible = false
        }
    }
    // The filter the list is built from. The drawer edits draftFilterState. displayedFilterState
    // records which filter the current presentation was actually built with.
    var appliedFilterState by remember(initialUiState, initialSelectedStatus) {
        mutableStateOf(initialUiState.filterState.copy(selectedOrderStatus = initialSelectedStatus))
    }
    // Keyed on the applied filter, so every newly applied filter also resets the draft to it.
    var draftFilterState by remember(appliedFilterState) { mutableStateOf(appliedFilterState) }
    var displayedFilterState by remember(initialUiState, initialSelectedStatus) {
        mutableStateOf(initialUiState.filterState.copy(selectedOrderStatus = initialSelectedStatus))
    }
    val stableIndex = uiState.stableIndex
    val orderIds = stableIndex.orderIds
    val validOrderIds = stableIndex.orderIdSet
    val orderDetails = uiState.orderDetails
    // The details that came with the list snapshot, by id. Below, they override older entries in
    // detailCache.
    val newestDetails = remember(orderDetails) { uiState.orderDetails.associateBy { it.id } }
    // A new route status replaces only the status, and every other applied filter is kept.
    CoreLaunchedEffect(initialSelectedStatus) {
        appliedFilterState = appliedFilterState.copy(selectedOrderStatus = initialSelectedStatus)
    }
    // Only repairs a selection that dropped out of the list. A still-valid selection is left
    // alone. Without a matching snapshot, the selection is cleared.
    CoreLaunchedEffect(orderIds, uiState.selectedOrder?.id, initialSnapshotMatchesRoute) {
        if (selectedOrderId !in validOrderIds) {
            selectedOrderId =
                if (initialSnapshotMatchesRoute) {
                    resolveStoreOrderSelectionId(
                        stableIndex,
                        initialRequestedOrderId ?: uiState.selectedOrder?.id,
                        initialSelectedStatus,
                    )
                } else {
                    null
                }
        }
    }
    CoreLaunchedEffect(validOrderIds, newestDetails) {
        // Removes details for orders that left the list and overlays the snapshot's details, which
        // win on the same id.
        detailCache = detailCache.filterKeys { validOrderIds.contains(it) } + newestDetails
        detailRevisionRetryCounts = detailRevisionRetryCounts.filterKeys { validOrderIds.contains(it) }
    }
    // details load only once the list reload for the current trigger has finished
    val settledDetailVersion = runtimeReloadTrigger.takeIf { it == lastSuccessfulReloadTrigger }
    // The detail loader. It does nothing until details may load, an order is selected, the list
    // reload has settled, and the order is still in the list.
    CoreLaunchedEffect(
        detailMayLoad,
        selectedOrderId,
        validOrderIds,
        settledDetailVersion,
        pendingChangedOrderIds,
        detailRetryTrigger,
    ) {
        if (!detailMayLoad) return@CoreLaunchedEffect
        val orderId = selectedOrderId ?: return@CoreLaunchedEffect
        if (settledDetailVersion == null) return@CoreLaunchedEffect
        if (!validOrderIds.contains(orderId)) return@CoreLaunchedEffect
        // True only right after a retry or a stale result bumped detailRetryTrigger. In that case
        // the cached detail is bypassed.
        val forceReload = lastRequestedDetailRetry != detailRetryTrigger
        val cachedDetail = StoreOrderRuntimeData.peekDetailUiState(currentShopId, orderId)
        // A cached detail is shown straight away, and its error and loading marker are cleared
        // without any request.
        if (!forceReload && cachedDetail != null) {
            detailCache = detailCache + (orderId to cachedDetail)
            detailErrors = detailErrors - orderId
            detailLoadingOrderId = null
            return@CoreLaunchedEffect
        }
        val startedAt = SystemClock.elapsedRealtime()
        lastRequestedDetailRetry = detailRetryTrigger
        // The lighter facts, when known, are shown while the full detail loads, so the loading
        // marker is only set when there is nothing to show.
        val detailFacts = StoreOrderRuntimeData.peekDetailOrderFacts(currentShopId, orderId)
        if (detailFacts != null) {
            detailCache = detailCache + (orderId to detailFacts)
        }
        detailLoadingOrderId = orderId.takeUnless { detailFacts != null }
        detailErrors = detailErrors - orderId
        // The token pins the detail revision this load is allowed to write. When it is missing,
        // the retry count decides between another attempt and an error.
        val revisionToken = StoreOrderRuntimeData.captureDetailRevision(currentShopId, orderId)
        if (revisionToken == null) {
            var attempts = detailRevisionRetryCounts[orderId] ?: 0
            // Bumping detailRetryTrigger runs this effect again as a forced reload. For example,
            // with attempts at 0 and a retry allowed, the count becomes 1 and the effect runs once
            // more. When shouldRetryStoreOrderDetailWithoutRevision refuses, the error string is
            // stored instead.
            if (shouldRetryStoreOrderDetailWithoutRevision(attempts)) {
                attempts++
                detailRevisionRetryCounts = detailRevisionRetryCounts + (orderId to attempts)
                detailRetryTrigger += 1
                CoreLogger.perf(
                    "RefreshTrace",
                    "store_order_detail retry orderId=$orderId result=missing_revision attempt=$attempts",
                )
            } else {
                detailErrors =
                    detailErrors + (orderId to context.getString(CoreR.string.core_common_failed_to_load_data))
                if (detailLoadingOrderId == orderId) {
                    detailLoadingOrderId = null
                }
                CoreLogger.perf("RefreshTrace", "store_order_detail finish orderId=$orderId result=missing_revision")
            }
            return@CoreLaunchedEffect
        }
        CoreLogger.perf("RefreshTrace", "store_order_detail start orderId=$orderId trigger=$runtimeReloadTrigger")
        val result =
            try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        loadStoreOrderDetailUiState(orderId)
                    },
                )
            } catch (e: Throwable) {
                // Cancellation from a newer run or a change of key is rethrown, so only real
                // failures reach onFailure.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
        result.onSuccess { detail ->
            val outcome =
                if (detail != null) {
                    // The write is checked against the captured token. A rejected write means the
                    // detail changed meanwhile, so the result is discarded and a forced reload is
                    // requested.
                    if (StoreOrderRuntimeData.updateDetailUiState(currentShopId, detail, revisionToken)) {
                        detailCache = detailCache + (detail.id to detail)
                        detailRevisionRetryCounts = detailRevisionRetryCounts - detail.id
                        "success"
                    } else {
                        detailRetryTrigger += 1
                        "stale_discarded"
                    }
                } else {
                    // A successful call that found no detail is shown as the generic load error
                    // for that order.
                    detailErrors =
                        detailErrors + (orderId to context.getString(CoreR.string.core_common_failed_to_load_data))
                    "missing"
                }
            if (detailLoadingOrderId == orderId) {
                detailLoadingOrderId = null
            }
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_detail finish orderId=$orderId trigger=$runtimeReloadTrigger result=$outcome " +
                    "cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
        // If facts exist, no error is kept, because the facts still fill the pane. A notice
        // appears only for a forced reload whose order is still selected in the same shop. Without
        // facts, the order gets the error string.
        result.onFailure { error ->
            detailErrors =
                if (StoreOrderRuntimeData.peekDetailOrderFacts(currentShopId, orderId) != null) {
                    if (forceReload) {
                        if (selectedOrderId == orderId && ShopDataScope.currentShopIdOrNull() == currentShopId) {
                            CoreProminentNoticeManager.showError(
                                requestFailureTextOrNull(error)?.resolve(context)
                                    ?: context.getString(CoreR.string.core_common_failed_to_load_data),
                            )
                        }
                    }
                    detailErrors - orderId
                } else {
                    detailErrors + (orderId to context.getString(CoreR.string.core_common_failed_to_load_data))
                }
            if (detailLoadingOrderId == orderId) {
                detailLoadingOrderId = null
            }
            CoreLogger.e("StoreOrderList", "\u5e97\u5185\u8ba2\u5355\u8be6\u60c5\u52a0\u8f7d\u5931\u8d25 orderId=$orderId", error)
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_detail finish orderId=$orderId trigger=$runtimeReloadTrigger result=error " +
                    "cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
    }
    // The snapshot details override anything cached for the same id.
    val mergedDetails = remember(detailCache, newestDetails) { detailCache + newestDetails }
    // Cleared at the start of every presentation run and set only when a run completes. Early
    // returns therefore keep the settled check false.
    var presentationInputsReady by remember { mutableStateOf(false) }
    // Starts true when the snapshot already matches the route, so its presentation may be shown at
    // once. Otherwise it becomes true after the first completed presentation run.
    var initialRoutePresentationReady by remember(initialSnapshotMatchesRoute) {
        mutableStateOf(initialSnapshotMatchesRoute)
    }
    val filterIndexOrderRevisions = stableIndex.orderRevisions
    // The order revisions the shown presentation was built from. Compared with the live stable
    // index in the settled check.
    var displayedOrderRevisions by remember(initialUiState) {
        mutableStateOf(initialUiState.stableIndex.orderRevisions)
    }
    // The filter-index loader. It only works for a ready list in a known shop, once the current
    // reload has finished.
    CoreLaunchedEffect(
        currentShopId,
        filterIndexOrderRevisions,
        runtimeReloadTrigger,
        lastSuccessfulReloadTrigger,
        filterIndexRequestTrigger,
        uiState.contentReady,
        appliedFilterState,
    ) {
        if (!uiState.contentReady || currentShopId == null) return@CoreLaunchedEffect
        if (lastSuccessfulReloadTrigger != runtimeReloadTrigger) return@CoreLaunchedEffect
        val requestedFilterState = appliedFilterState
        val requestedOrderRevisions = filterIndexOrderRevisions
        val requestedOrderRevision = OrderSyncBridge.currentOrderRevision()
        val requestedTrigger = runtimeReloadTrigger
        // A cached index for this exact stable index is taken directly, and no build runs.
        val cachedIndex = StoreOrderRuntimeData.peekFilterIndex(currentShopId, stableIndex)
        if (cachedIndex != null) {
            filterIndex = cachedIndex
            filterIndexLoadError = null
            return@CoreLaunchedEffect
        }
        // The old index is dropped. Its error is only cleared when the applied filter needs an
        // index, so an unrelated stale error is not hidden here.
        filterIndex = null
        if (requestedFilterState.requiresStoreOrderFilterIndex()) {
            filterIndexLoadError = null
        }
        // Waits one frame before building, so the clearing above is composed first.
        withFrameNanos { }
        // an index nobody asked for yet waits until the page transition is over
        if (!appliedFilterState.requiresStoreOrderFilterIndex() && filterIndexRequestTrigger == 0) {
            CorePageTransitionGate.awaitTransitionIdle()
        }
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_filter_index start orders=${uiState.orders.size} trigger=$runtimeReloadTrigger",
        )
        val result =
            try {
                Result.success(StoreOrderRuntimeData.ensureFilterIndex(currentShopId, stableIndex))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
        // The captured inputs are compared with the delegated state read again now, which returns
        // the latest values. The index is only accepted if no filter, revision or trigger moved
        // during the build and it matches the shop and revisions.
        result.onSuccess { index ->
            val inputsCurrent =
                requestedFilterState == appliedFilterState &&
                    requestedOrderRevisions == filterIndexOrderRevisions &&
                    requestedOrderRevision == OrderSyncBridge.currentOrderRevision() &&
                    requestedTrigger == runtimeReloadTrigger &&
                    lastSuccessfulReloadTrigger == runtimeReloadTrigger
            val accepted =
                inputsCurrent &&
                    index != null &&
                    index.matches(currentShopId, requestedOrderRevisions, requestedOrderRevision)
            if (accepted) {
                filterIndex = index
                filterIndexLoadError = null
                // Resetting to 0 means a later rebuild nobody asked for will wait for the page
                // transition again.
                filterIndexRequestTrigger = 0
            } else if (inputsCurrent && requestedFilterState.requiresStoreOrderFilterIndex()) {
                filterIndexLoadError = context.getString(CoreR.string.core_common_failed_to_load_data)
            }
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_filter_index finish result=${if (accepted) "success" else "stale"} " +
                    "cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
        result.onFailure { error ->
            CoreLogger.e("StoreOrderList", "\u5e97\u5185\u8ba2\u5355\u7b5b\u9009\u7d22\u5f15\u52a0\u8f7d\u5931\u8d25", error)
            // Same currency checks as success. A failed build that nobody currently depends on
            // leaves no error on screen.
            if (
                requestedFilterState == appliedFilterState &&
                requestedOrderRevisions == filterIndexOrderRevisions &&
                requestedOrderRevision == OrderSyncBridge.currentOrderRevision() &&
                requestedTrigger == runtimeReloadTrigger &&
                lastSuccessfulReloadTrigger == runtimeReloadTrigger &&
                requestedFilterState.requiresStoreOrderFilterIndex()
            ) {
                filterIndexLoadError = context.getString(CoreR.string.core_common_failed_to_load_data)
            }
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_filter_index finish result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
    }
    // null whenever the applied filter does not need an index. When it does, the loaded index is
    // only used if it matches the live revisions and is the same instance the cache holds for this
    // stable index.
    val requiredFilterIndex =
        if (appliedFilterState.requiresStoreOrderFilterIndex()) {
            val currentOrderRevision = OrderSyncBridge.currentOrderRevision()
            currentShopId?.let { shopId ->
                filterIndex?.takeIf {
                    it.matches(shopId, filterIndexOrderRevisions, currentOrderRevision) &&
                        StoreOrderRuntimeData.peekFilterIndex(shopId, stableIndex) === it
                }
            }
        } else {
            null
        }
    val filterTabs = uiState.filterTabs
    // Bundles four inputs into one key. Any change in tabs, index, accepted sources or area
    // settings rebuilds the presentation.
    val presentationInputs =
        remember(filterTabs, requiredFilterIndex, acceptedOrderSources, areaSettings) {
            Triple(uiState.filterTabs, requiredFilterIndex, acceptedOrderSources to areaSettings)
        }
    val currentAreaSettings = areaSettings
    // The snapshot's presentation is only a safe starting value when no source filtering applies
    // and all areas are enabled. Otherwise the screen starts from an unresolved empty
    // presentation.
    val initialPresentationState =
        if (acceptedOrderSources == null && currentAreaSettings != null && currentAreaSettings.allAreasEnabled) {
            initialUiState.presentationState
        } else {
            StoreOrderListPresentationUiState()
        }
    // The presentation producer. It waits for area settings and, when needed, for the filter
    // index. It then reuses or builds the visible list.
    val presentationState by produceState(
        initialPresentationState,
        uiState.orders,
        appliedFilterState,
        presentationInputs,
    ) {
        presentationInputsReady = false
        val settings = areaSettings ?: return@produceState
        if (appliedFilterState.requiresStoreOrderFilterIndex() && requiredFilterIndex == null) {
            return@produceState
        }
        // reuse the snapshot presentation when nothing narrows it down
        val reusablePresentation =
            uiState.presentationState.takeIf {
                // Reuse needs no source narrowing, all areas enabled, a resolved snapshot
                // presentation, and the same filter the snapshot was built with.
                acceptedOrderSources == null &&
                    settings.allAreasEnabled &&
                    it.resolved &&
                    appliedFilterState == uiState.filterState
            }
        value =
            reusablePresentation
                ?: withContext(Dispatchers.Default) {
                    buildStoreOrderListPresentationUiState(
                        orders = uiState.orders,
                        appliedFilterState = appliedFilterState,
                        filterTabs = uiState.filterTabs,
                        filterIndex = requiredFilterIndex,
                        acceptedOrderSources = acceptedOrderSources,
                        areaSettings = settings,
                    )
                }
        // The filter and revisions are recorded only after value is set, so displayed and applied
        // filters match exactly when the shown list reflects the applied filter.
        displayedFilterState = appliedFilterState
        displayedOrderRevisions = filterIndexOrderRevisions
        presentationInputsReady = true
        initialRoutePresentationReady = true
    }
    // True only when the presentation run completed for the finished reload, in the same shop, at
    // the latest order revision, for the applied filter and current revisions, with any needed
    // index present. For example, a newer orderRevision makes it false until the next reload
    // lands.
    val presentationInputsSettled =
        presentationInputsReady &&
            lastSuccessfulReloadTrigger == runtimeReloadTrigger &&
            ShopDataScope.currentShopIdOrNull() == currentShopId &&
            uiState.sourceOrderRevision == orderRevision &&
            displayedFilterState == appliedFilterState &&
            displayedOrderRevisions == filterIndexOrderRevisions &&
            (!appliedFilterState.requiresStoreOrderFilterIndex() || requiredFilterIndex != null)
    val displayOrders = presentationState.orders
    val displayOrderIds = presentationState.orderIds
    // Becomes true once the requested order was resolved against the visible list, or once the
    // user clicked an item.
    var initialVisibleSelectionApplied by remember { mutableStateOf(false) }
    val selectionContext = displayedFilterState
    // The filter context in which the current selection was made. A different context tells the
    // resolver that the filter changed, but only when no specific order was requested.
    var appliedSelectionContext by remember { mutableStateOf<StoreOrderFilterUiState?>(null) }
    // Re-resolves the selection against the visible ids only when inputs are settled, so a
    // half-built list never moves the selection.
    CoreLaunchedEffect(displayOrderIds, presentationInputsSettled, selectionContext) {
        if (!presentationInputsSettled) return@CoreLaunchedEffect
        val selection =
            resolveStoreOrderVisibleSelection(
                selectedOrderId,
                displayOrderIds,
                initialVisibleSelectionApplied,
                initialRequestedOrderId,
                appliedSelectionContext != selectionContext && initialRequestedOrderId == null,
            )
        selectedOrderId = selection.orderId
        initialVisibleSelectionApplied = selection.initialSelectionApplied
        appliedSelectionContext = selectionContext
    }
    // Falls back to the first visible row. While a requested order is still being resolved, no
    // fallback is made.
    val selectedListItem =
        selectedOrderId?.let { presentationState.orderById[it] }
            ?: displayOrders.firstOrNull().takeUnless {
                initialRequestedOrderId != null && !initialVisibleSelectionApplied
            }
    // Uses the merged cache first, then the snapshot's selected order if it is the same id.
    val selectedDetail =
        selectedListItem?.let { item ->
            mergedDetails[item.id] ?: uiState.selectedOrder?.takeIf { it.id == item.id }
        }
    val selectedDetailError = selectedListItem?.let { detailErrors[it.id] }
    // Pending while a selected row has neither detail nor error, or while details may not load yet
    // at all.
    val initialDetailPending =
        selectedListItem != null && (selectedDetail == null && selectedDetailError == null || !detailMayLoad)
    FlowTraceContent(
        "order.runtime",
        "orders=${displayOrders.size} selectedId=${selectedListItem?.id} detailPending=$initialDetailPending " +
            "presentationResolved=${presentationState.resolved} inputsSettled=$presentationInputsSettled",
    )
    val contentView = LocalView.current
    // The list is shown once the list is ready, the route's presentation is ready, and the
    // presentation resolved.
    val runtimeContentVisible =
        uiState.contentReady && initialRoutePresentationReady && presentationState.resolved
    // a requested order outside the visible list is shown on its own detail screen
    val showRequestedDetail =
        runtimeContentVisible &&
            presentationInputsSettled &&
            initialRequestedOrderId != null &&
            !initialVisibleSelectionApplied &&
            !displayOrderIds.contains(initialRequestedOrderId)
    // Each of these flags makes the matching log line fire at most once per runtime screen, even
    // when the effect runs again.
    val listContentReadyReported = remember { AtomicBoolean(false) }
    // After the list draws, the outer shell is released. On a plain route, the first content-ready
    // time is logged and detail loading is allowed. Detail loading therefore starts only after the
    // list is on screen.
    CoreLaunchedEffect(runtimeContentVisible, showRequestedDetail) {
        if (!runtimeContentVisible) return@CoreLaunchedEffect
        contentView.awaitNextDraw()
        onRuntimeContentDrawn()
        if (!showRequestedDetail && initialRequestedOrderId == null) {
            if (listContentReadyReported.compareAndSet(false, true)) {
                CoreLogger.perf(
                    "PageTrace",
                    "store_order_list_content_ready orders=${presentationState.orders.size} " +
                        "cost=${SystemClock.elapsedRealtime() - runtimeTraceStart}ms",
                )
            }
            detailMayLoad = true
        }
    }
    val contentReadyReported = remember { AtomicBoolean(false) }
    val degradedContentReported = remember { AtomicBoolean(false) }
    // Reports once, after a frame, when the page settled but the selected detail failed. The page
    // counts as shown in a degraded state rather than waiting forever.
    CoreLaunchedEffect(
        uiState.contentReady,
        presentationState.resolved,
        presentationInputsSettled,
        selectedDetailError,
    ) {
        if (
            !uiState.contentReady ||
            !presentationState.resolved ||
            !presentationInputsSettled ||
            selectedDetailError == null
        ) {
            return@CoreLaunchedEffect
        }
        withFrameNanos { }
        if (degradedContentReported.compareAndSet(false, true)) {
            CoreLogger.perf(
                "PageTrace",
                "store_order_content_degraded orders=${presentationState.orders.size} result=detail_error " +
                    "cost=${SystemClock.elapsedRealtime() - runtimeTraceStart}ms",
            )
        }
    }
    // Reports fully drawn content only when the list is settled and the selected detail is neither
    // pending nor failed. onInitialContentDrawn then raises the outer page priority signal.
    CoreLaunchedEffect(
        uiState.contentReady,
        presentationState.resolved,
        presentationInputsSettled,
        initialDetailPending,
        selectedDetailError,
    ) {
        if (
            !uiState.contentReady ||
            !presentationState.resolved ||
            !presentationInputsSettled ||
            initialDetailPending ||
            selectedDetailError != null
        ) {
            return@CoreLaunchedEffect
        }
        contentView.awaitNextDraw()
        pageFlow?.event(
            "order.content_drawn",
            "orders=${presentationState.orders.size} selectedId=${selectedListItem?.id}",
        )
        onInitialContentDrawn()
        if (contentReadyReported.compareAndSet(false, true)) {
            CoreLogger.perf(
                "PageTrace",
                "store_order_content_ready orders=${presentationState.orders.size} " +
                    "cost=${SystemClock.elapsedRealtime() - runtimeTraceStart}ms",
            )
        }
    }
    // When the applied filter has no date range yet, it adopts the snapshot's range, and the draft
    // gets the same range.
    CoreLaunchedEffect(uiState.filterState.dateRangeText) {
        if (appliedFilterState.dateRangeText.isBlank() && !uiState.filterState.dateRangeText.isBlank()) {
            appliedFilterState = appliedFilterState.copy(dateRangeText = uiState.filterState.dateRangeText)
            draftFilterState = draftFilterState.copy(dateRangeText = uiState.filterState.dateRangeText)
        }
    }
    // After a success, the target is kept in the coordinator until the reload just requested
    // finishes, and its id is the only one recovered. A failure releases the coordinator and the
    // buttons at once.
    val onOperationFinished: (StoreOrderOperationTarget, Boolean) -> Unit = { target, succeeded ->
        if (succeeded) {
            StoreOrderRuntimeData.invalidateDetailUiStates(currentShopId, setOf(target.orderId))
            StoreOrderRuntimeData.invalidateFilterIndex(currentShopId)
            filterIndex = null
            filterIndexLoadError = null
            listReloadError = null
            pendingChangedOrderIds = setOf(target.orderId)
            operationInFlight = true
            runtimeReloadTrigger += 1
            // Bound to the already incremented trigger, so finishSuccessfulRefresh for exactly
            // that reload clears operationInFlight.
            operationCoordinator.keepUntilRefresh(target, runtimeReloadTrigger)
        } else {
            operationCoordinator.finishFailure(target)
            operationInFlight = false
        }
        refundDialog = refundDialog.dismissIfIdle()
    }

    Box(modifier = modifier.fillMaxSize()) {
        // A requested order that is not in the visible list is shown on the terminal detail
        // screen, which receives the reload trigger.
        if (showRequestedDetail && initialRequestedOrderId != null) {
            TerminalOrderDetailScreen(initialRequestedOrderId, runtimeReloadTrigger)
        } else if (runtimeContentVisible) {
            // The permission key is chosen per item: the re-checkout key for settled orders and
            // null otherwise. The action gets the selected detail only when it belongs to the same
            // order.
            val onReCheckout =
                authorizedCallbackBy(
                    shopDataScopeToken,
                    { item: StoreOrderListItemUiState ->
                        if (item.status == StoreOrderStatus.SETTLE) "pos_orderManager_reCheckout" else null
                    },
                ) { item: StoreOrderListItemUiState ->
                    operationCoordinator.reCheckout(
                        context,
                        shopDataScopeToken,
                        currentShopId,
                        item,
                        selectedDetail?.takeIf { it.id == item.id },
                    )
                }
            // Opening the refund runs in a coroutine, and the dialog presentation it returns
            // replaces refundDialog.
            val onRefund =
                authorizedCallbackBy(
                    shopDataScopeToken,
                    { item: StoreOrderListItemUiState ->
                        if (item.status == StoreOrderStatus.SETTLE) "pos_orderManager_refund" else null
                    },
                ) { item: StoreOrderListItemUiState ->
                    coroutineScope.launch {
                        refundDialog =
                            operationCoordinator.openRefund(
                                context,
                                shopDataScopeToken,
                                currentShopId,
                                item,
                                selectedDetail?.takeIf { it.id == item.id },
                            )
                    }
                }
            val onPrint =
                authorizedCallback("pos_settings_printer", shopDataScopeToken) { item: StoreOrderListItemUiState ->
                    coroutineScope.launch {
                        operationCoordinator.printReceipt(context, shopDataScopeToken, currentShopId, item.id)
                    }
                }
            // A detail is only passed once details may load. The error shows the list load error
            // first, then the reload error, then the index error. A detail error is hidden
            // whenever a detail exists.
            StoreOrderListContent(
                uiState.businessDateText,
                displayedFilterState.dateRangeText,
                presentationState,
                selectedOrderId,
                if (detailMayLoad) selectedDetail else null,
                initialDetailPending,
                !operationInFlight,
                uiState.loadErrorMessage ?: listReloadError ?: filterIndexLoadError,
                if (selectedDetail == null) selectedDetailError else null,
                {
                    // The retry tap fixes one thing at a time: a list reload error first, then a
                    // filter-index error, then the selected order's detail error. The detail retry
                    // also resets its retry count.
                    val retryItem = selectedListItem
                    if (listReloadError != null) {
                        listReloadError = null
                        pendingChangedOrderIds = null
                        runtimeReloadTrigger += 1
                    } else if (filterIndexLoadError != null) {
                        filterIndexLoadError = null
                        filterIndexRequestTrigger += 1
                    } else if (retryItem != null) {
                        detailErrors = detailErrors - retryItem.id
                        detailRevisionRetryCounts = detailRevisionRetryCounts - retryItem.id
                        detailRetryTrigger += 1
                    }
                },
                {
                    // The date dialog always starts from the applied filter, so unconfirmed drawer
                    // edits are dropped.
                    draftFilterState = appliedFilterState
                    dateRangeDialogVisible = true
                },
                displayedFilterState.selectedTimeType,
                { type: StoreOrderTimeType ->
                    val nextFilterState =
                        appliedFilterState.withStoreOrderTimeType(type, uiState.businessDateText)
                    // A time-type tap applies at once. An index is only requested when the new
                    // filter needs one and none is loaded.
                    filterIndexLoadError = null
                    appliedFilterState = nextFilterState
                    draftFilterState = nextFilterState
                    if (nextFilterState.requiresStoreOrderFilterIndex() && filterIndex == null) {
                        filterIndexRequestTrigger += 1
                    }
                },
                { status: StoreOrderStatus ->
                    filterIndexLoadError = null
                    // A status tap changes only the status, in both the applied and draft filters.
                    appliedFilterState = appliedFilterState.copy(selectedOrderStatus = status)
                    draftFilterState = draftFilterState.copy(selectedOrderStatus = status)
                },
                {
                    draftFilterState = appliedFilterState
                    filterDrawerVisible = true
                },
                { item: StoreOrderListItemUiState ->
                    selectedOrderId = item.id
                    initialVisibleSelectionApplied = true
                    appliedSelectionContext = selectionContext
                    detailMayLoad = true
                },
                onReCheckout,
                onRefund,
                onPrint,
                detailExpandedByDefault = initialRequestedOrderId != null,
            )
        }
        // The drawer edits only the draft. Nothing reaches the list until confirm.
        if (filterDrawerVisible) {
            StoreOrderFilterDrawer(
                draftFilterState,
                uiState.businessDateText,
                { filterDrawerVisible = false },
                { dateRangeDialogVisible = true },
                { it: String -> draftFilterState = draftFilterState.copy(keyword = it) },
                { it: StoreOrderTimeType ->
                    draftFilterState = draftFilterState.withStoreOrderTimeType(it, uiState.businessDateText)
                },
                { it: StoreOrderStatus -> draftFilterState = draftFilterState.copy(selectedOrderStatus = it) },
                { it: StoreOrderSource -> draftFilterState = draftFilterState.copy(selectedSource = it) },
                { enabled: Boolean -> draftFilterState = draftFilterState.copy(onlyCurrentCashier = enabled) },
                { type: StoreOrderDiningType? -> draftFilterState = draftFilterState.copy(selectedDiningType = type) },
                {
                    // Reset keeps the snapshot's date range but clears the other choices to their
                    // defaults.
                    draftFilterState =
                        StoreOrderFilterUiState(
                            dateRangeText = uiState.filterState.dateRangeText,
                            selectedOrderStatus = StoreOrderStatus.ALL,
                            onlyCurrentCashier = false,
                        )
                },
                {
                    // Confirm applies the draft, requests an index if the new filter needs one
                    // that is missing, and closes the drawer.
                    val nextFilterState = draftFilterState
                    filterIndexLoadError = null
                    appliedFilterState = nextFilterState
                    if (nextFilterState.requiresStoreOrderFilterIndex() && filterIndex == null) {
                        filterIndexRequestTrigger += 1
                    }
                    filterDrawerVisible = false
                },
            )
        }
        if (dateRangeDialogVisible) {
            // When the draft has no range, the dialog opens on the business date.
            StoreOrderDateRangeDialog(
                stringResource(draftFilterState.selectedTimeType.labelResId),
                draftFilterState.selectedTimeType,
                draftFilterState.dateRangeText.ifBlank { uiState.businessDateText },
                { dateRangeDialogVisible = false },
                { nextRangeText: String ->
                    val nextFilterState = draftFilterState.copy(dateRangeText = nextRangeText)
                    draftFilterState = nextFilterState
                    // while the drawer is open the range only changes the draft
                    if (!filterDrawerVisible) {
                        filterIndexLoadError = null
                        appliedFilterState = nextFilterState
                        if (nextFilterState.requiresStoreOrderFilterIndex() && filterIndex == null) {
                            filterIndexRequestTrigger += 1
                        }
                    }
                    dateRangeDialogVisible = false
                },
            )
        }
        val refundTarget = refundDialog.target
        if (refundTarget != null) {
            // A refund target is only set together with its dialog ui state, so a null here would
            // break that pairing.
            val refundUiState = requireNotNull(refundDialog.uiState)
            val submitRefund =
                authorizedCallback4("pos_orderManager_refund", refundTarget) {
                        reason: String, restock: Boolean, refundPayment: Boolean, notifyCustomer: Boolean ->
                    operationInFlight = true
                    refundDialog = refundDialog.startSubmitting(refundTarget)
                    coroutineScope.launch {
                        val succeeded =
                            operationCoordinator.refund(
                                context,
                                currentShopId,
                                refundTarget,
                                reason,
                                restock,
                                refundPayment,
                                notifyCustomer,
                            )
                        // The dialog is updated first, then the shared result handler triggers the
                        // reload or releases the coordinator.
                        refundDialog = refundDialog.finishSubmitting(refundTarget, succeeded)
                        onOperationFinished(refundTarget, succeeded)
                    }
                }
            StoreOrderRefundConfirmDialog(
                refundUiState,
                refundDialog.submitting,
                { refundDialog = refundDialog.dismissIfIdle() },
                submitRefund,
            )
        }
        val cancelOrderTarget = cancelTarget
        if (cancelOrderTarget != null) {
            val submitCancel =
                authorizedCallback3("pos_tableOrder_voidOrder", cancelOrderTarget) {
                        reason: String, restock: Boolean, notifyCustomer: Boolean ->
                    cancelSubmitting = true
                    operationInFlight = true
                    pendingCancelTarget = cancelOrderTarget
                    coroutineScope.launch {
                        val succeeded =
                            operationCoordinator.cancel(context, currentShopId, cancelOrderTarget, reason, restock, notifyCustomer)
                        cancelSubmitting = false
                        pendingCancelTarget = null
                        // A failed cancel keeps the dialog open with its inputs, so the user can
                        // try again.
                        if (succeeded) {
                            cancelTarget = null
                        }
                        onOperationFinished(cancelOrderTarget, succeeded)
                    }
                }
            CancelOrderDialog(
                cancelOrderTarget.orderId,
                ShopNoteType.CANCEL_REASON,
                {
                    // Dismissal is ignored while a cancel is being submitted.
                    if (!cancelSubmitting) {
                        cancelTarget = null
                    }
                },
                submitCancel,
                {
                    // An order that cannot be voided here (it has payments) is closed and opened
                    // at checkout instead, where its payments are handled.
                    cancelTarget = null
                    openStoreOrderDetail(
                        context,
                        cancelOrderTarget.orderId,
                        cancelOrderTarget.title,
                        OrderWorkflowStage.CHECKOUT,
                    )
                },
                cancelSubmitting,
            )
        }
    }
}

// Top-level helpers of the store order list screen: state readers and writers, the resume-refresh
// observer, and the handlers for item clicks and operation results.
private fun readFlag(state: MutableState<Boolean>) = state.value
/**
 * Sets a boolean state. It is internal, unlike most of the private helpers around it.
 */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * readVersion and readCounter both return the int value of the state. The same holds for
 * readIndex, readPage and readRevision further down.
 */
private fun readVersion(state: MutableIntState) = state.intValue
private fun readCounter(state: MutableIntState) = state.intValue
private fun readText(state: MutableState<String?>) = state.value
private fun readSelection(state: MutableState<Set<Long>?>) = state.value
private fun readFilterIndex(state: MutableState<StoreOrderFilterIndex?>) = state.value
private fun readKeyword(state: MutableState<String?>) = state.value
private fun readIndex(state: MutableIntState) = state.intValue
private fun readOrderId(state: MutableState<Long>) = state.value
private fun writeOrderId(state: MutableState<Long>, value: Long) { state.value = value }

// Refreshes the list on resume only when orders changed while the screen was paused.
private fun DisposableEffectScope.observeResumeRefresh(
    owner: LifecycleOwner,
    shopId: Long?,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    keywordState: MutableState<String?>,
    textState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    versionState: MutableIntState
) = run {
    // Set on pause and checked on resume, so a resume without an earlier pause does nothing.
    var paused = false
    // The revision seen at setup. It is overwritten at every pause, so the resume check compares
    // against the revision at the last pause.
    var revision = OrderSyncBridge.currentOrderRevision()
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                paused = true
                revision = OrderSyncBridge.currentOrderRevision()
            }
            Lifecycle.Event.ON_RESUME -> {
                if (!paused) return@LifecycleEventObserver
                paused = false
                // If no order revision moved and the cached list is still current, resuming only
                // logs and skips the reload.
                if (
                    revision == OrderSyncBridge.currentOrderRevision() &&
                    StoreOrderRuntimeData.isListUiStateCurrent(shopId)
                ) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "store_order_resume result=cache_current revision=$revision"
                    )
                    return@LifecycleEventObserver
                }
                // null drops every cached detail, not just some ids, because the changed orders
                // are unknown.
                StoreOrderRuntimeData.invalidateDetailUiStates(shopId, null)
                StoreOrderRuntimeData.invalidateFilterIndex(shopId)
                // Clears the index, both text states and the selection. The null selection makes
                // the next reload treat changed ids as unknown. The version then moves up by one
                // to start it.
                writeFilterIndex(filterIndexState, null)
                writeKeyword(keywordState, null)
                writeText(textState, null)
                writeSelection(selectionState, null)
                writeVersion(versionState, readVersion(versionState) + 1)
                CoreLogger.perf(
                    "RefreshTrace",
                    "store_order_trigger source=on_resume version=${readVersion(versionState)}"
                )
            }
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun readTargetId(state: MutableState<Long?>) = state.value
private fun readActive(state: MutableState<Boolean>) = state.value
private fun writeActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDetailStates(state: MutableState<Map<Long, StoreOrderDetailUiState>>) = state.value
private fun readSelectedId(state: MutableState<Long?>) = state.value
private fun readTitles(state: MutableState<Map<Long, String>>) = state.value
private fun readCounts(state: MutableState<Map<Long, Int>>) = state.value
private fun readPage(state: MutableIntState) = state.intValue
private fun readRevision(state: MutableIntState) = state.intValue
private fun readOpen(state: MutableState<Boolean>) = state.value
private fun writeOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBusy(state: MutableState<Boolean>) = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readRefundPresentation(state: MutableState<StoreOrderRefundDialogPresentation>) = state.value
private fun readOperationTarget(state: MutableState<StoreOrderOperationTarget?>) = state.value
internal fun readShopToken(state: MutableState<ShopDataScopeToken?>) = state.value
private fun readShown(state: MutableState<Boolean>) = state.value
internal fun writeShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readFilterState(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readFilterDraft(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readFilterApplied(state: MutableState<StoreOrderFilterUiState>) = state.value
private fun readDialogOpen(state: MutableState<Boolean>) = state.value
private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readMenuOpen(state: MutableState<Boolean>) = state.value
private fun writeMenuOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readItemRevisions(state: MutableState<Map<Long, Long>>) = state.value
private fun readSheetOpen(state: MutableState<Boolean>) = state.value
private fun writeSheetOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFilterPending(state: MutableState<StoreOrderFilterUiState>) = state.value

/**
 * Records the outcome of a refund or cancel. It updates the refund dialog, and a failure releases
 * the coordinator, re-enables the buttons and shows an error. A success binds the target to the
 * next reload version, triggers that reload and shows a success notice.
 */
private fun handleOperationResult(
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    shopId: Long?,
    refundDialogState: MutableState<StoreOrderRefundDialogPresentation>,
    busyState: MutableState<Boolean>,
    versionState: MutableIntState,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    keywordState: MutableState<String?>,
    textState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    target: StoreOrderOperationTarget,
    accepted: Boolean
) {
    // Only a refund has a dialog whose submitting state must be ended.
    if (target.operationType == StoreOrderOperationType.REFUND) {
        writeRefundPresentation(
            refundDialogState,
            readRefundPresentation(refundDialogState).finishSubmitting(target, accepted)
        )
    }
    // The operation name used in the warning and trigger logs.
    val operation = when (target.operationType) {
        StoreOrderOperationType.REFUND -> "refund"
        StoreOrderOperationType.CANCEL -> "cancel"
    }
    if (!accepted) {
        coordinator.finishFailure(target)
        writeFlag(busyState, false)
        CoreProminentNoticeManager.showError(
            context.getString(
                when (target.operationType) {
                    StoreOrderOperationType.REFUND -> R.string.pos_ui_refund_failed
                    StoreOrderOperationType.CANCEL -> R.string.pos_void_failed
                }
            )
        )
    } else {
        // The next version is computed before it is written, so the coordinator is bound to the
        // reload this call is about to start. If the binding is refused, a warning is logged, and
        // the reload still runs.
        val nextVersion = readVersion(versionState) + 1
        val accepted = coordinator.keepUntilRefresh(target, nextVersion)
        if (!accepted) {
            CoreLogger.w(
                "StoreOrderList",
                "店内订单操作成功但刷新门控绑定失败 " +
                    "operation=$operation orderId=${target.orderId}"
            )
        }
        StoreOrderRuntimeData.invalidateDetailUiStates(shopId, setOf(target.orderId))
        StoreOrderRuntimeData.invalidateFilterIndex(shopId)
        writeFilterIndex(filterIndexState, null)
        writeKeyword(keywordState, null)
        writeText(textState, null)
        // Setting the selection to just the target id lets the reload recover that one order.
        writeSelection(selectionState, setOf(target.orderId))
        writeVersion(versionState, nextVersion)
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_trigger source=$operation orderId=${target.orderId} version=$nextVersion"
        )
        // The success text is chosen by operation type, with one string for a refund and another
        // for a cancel.
        CoreProminentNoticeManager.showSuccess(
            context.getString(
                when (target.operationType) {
                    StoreOrderOperationType.REFUND -> R.string.pos_ui_refunded
                    StoreOrderOperationType.CANCEL -> R.string.pos_ui_order_canceled
                }
            )
        )
    }
}

/**
 * Only the first matching branch runs. A set text state clears the text, keyword and selection and
 * starts a reload. Otherwise a set keyword is cleared and the clear token is bumped. Otherwise the
 * item's title and count entries are removed and the revision is bumped.
 */
private fun clearItemState(
    item: StoreOrderListItemUiState?,
    textState: MutableState<String?>,
    keywordState: MutableState<String?>,
    selectionState: MutableState<Set<Long>?>,
    versionState: MutableIntState,
    clearTokenState: MutableIntState,
    titlesState: MutableState<Map<Long, String>>,
    countsState: MutableState<Map<Long, Int>>,
    revisionsState: MutableIntState
) {
    when {
        readText(textState) != null -> {
            writeText(textState, null)
            writeKeyword(keywordState, null)
            writeSelection(selectionState, null)
            writeVersion(versionState, readVersion(versionState) + 1)
        }
        readKeyword(keywordState) != null -> {
            writeKeyword(keywordState, null)
            writeIndex(clearTokenState, readIndex(clearTokenState) + 1)
        }
        item != null -> {
            writeTitles(titlesState, readTitles(titlesState) - item.id)
            writeCounts(countsState, readCounts(countsState) - item.id)
            writeRevision(revisionsState, readRevision(revisionsState) + 1)
        }
    }
}

/**
 * Writes the item id as the target, marks the dialog state open, stores the given filter as
 * pending and sets the applied flag, in that order.
 */
private fun selectFilterItem(
    dimension: StoreOrderFilterUiState,
    targetIdState: MutableState<Long?>,
    dialogOpenState: MutableState<Boolean>,
    filterDraftState: MutableState<StoreOrderFilterUiState>,
    filterAppliedState: MutableState<Boolean>,
    item: StoreOrderListItemUiState
) {
    writeTargetId(targetIdState, item.id)
    writeSheetOpen(dialogOpenState, true)
    writeFilterPending(filterDraftState, dimension)
    writeActive(filterAppliedState, true)
}

/**
 * Opens the order at checkout only while the captured token is still the current scope token, the
 * shop id is unchanged and no operation is active. The title comes from the detail when the detail
 * belongs to this item.
 */
private fun openDetailForItem(
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    detailUiState: StoreOrderDetailUiState?,
    item: StoreOrderListItemUiState
) {
    if (
        shopToken != null &&
        shopToken == ShopDataScope.captureTokenOrNull() &&
        ShopDataScope.currentShopIdOrNull() == shopId &&
        coordinator.activeTarget() == null
    ) {
        openStoreOrderDetail(
            context,
            item.id,
            detailUiState?.takeIf { it.id == item.id }?.title ?: item.title,
            OrderWorkflowStage.CHECKOUT
        )
    }
}

private fun startOperation(
    shopId: Long?,
    shopToken: ShopDataScopeToken?,
    coordinator: StoreOrderOperationCoordinator,
    detailUiState: StoreOrderDetailUiState?,
    scope: CoroutineScope,
    refundDialogState: MutableState<StoreOrderRefundDialogPresentation>,
    context: Context,
    cancelReasonShopToken: MutableState<ShopDataScopeToken?>,
    cancelReasonTarget: MutableState<StoreOrderOperationTarget?>,
    item: StoreOrderListItemUiState
) {
    // Refuses to start when the shop changed, the token is missing or outdated, or another
    // operation is active.
    if (
        ShopDataScope.currentShopIdOrNull() != shopId ||
        shopToken == null ||
        shopToken != ShopDataScope.captureTokenOrNull() ||
        coordinator.activeTarget() != null
    ) return
    // Items that cannot yield an operation target are ignored.
    val target = item.freezeStoreOrderOperationTarget()
        ?: return
    when (target.operationType) {
        // The refund dialog uses the detail's refund state when the detail is for this order.
        // Otherwise it starts with only the target's amount text.
        StoreOrderOperationType.REFUND -> writeRefundPresentation(
            refundDialogState,
            readRefundPresentation(refundDialogState).show(
                target,
                shopToken,
                detailUiState?.takeIf { it.id == target.orderId }?.refundDialogState
                    ?: StoreOrderRefundDialogUiState(target.amountText)
            )
        )
        StoreOrderOperationType.CANCEL -> {
            // A cancel needs the loaded detail of the same order. Without it, nothing happens.
            if (detailUiState?.id != target.orderId) return
            // A blocked split order only shows an error; otherwise the cancel reason is asked for.
            scope.launchIsolated {
                ValidateSplitOrderCancellation(
                    target,
                    shopToken,
                    context,
                    cancelReasonShopToken,
                    cancelReasonTarget
                )
            }
        }
    }
}

private fun launchOperationItem(
    shopToken: ShopDataScopeToken?,
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    scope: CoroutineScope,
    context: Context,
    item: StoreOrderListItemUiState
) {
    // Same scope and coordinator guards as the other item actions. Printing then runs in an
    // isolated coroutine.
    if (
        shopToken == null ||
        shopToken != ShopDataScope.captureTokenOrNull() ||
        ShopDataScope.currentShopIdOrNull() != shopId ||
        coordinator.activeTarget() != null
    ) return
    scope.launchIsolated { PrintStoreOrderReceiptChecked(shopToken, context, item) }
}

/**
 * Applies the drafted filter after the date range passes validation. An invalid range returns with
 * nothing changed.
 */
internal fun onStoreOrderFilterConfirm(
    context: Context,
    filterState: MutableState<StoreOrderFilterUiState>,
    queryState: MutableState<String?>,
    appliedFilterState: MutableState<StoreOrderFilterUiState>,
    filterIndexState: MutableState<StoreOrderFilterIndex?>,
    retryCountState: MutableIntState,
    loadingState: MutableState<Boolean>
) {
    val draftFilter = filterState.value
    if (!validateStoreOrderDateRange(context, draftFilter.dateRangeText)) {
        return
    }
    // The query is cleared before the draft becomes the applied filter.
    queryState.value = null
    val reloadAfterConfirm = draftFilter == appliedFilterState.value
    appliedFilterState.value = draftFilter
    // Filters that need an index trigger a reload of it when none is loaded yet.
    if (draftFilter.requiresStoreOrderFilterIndex() &&
        filterIndexState.value == null
    ) {
        // Bumping this counter is how an index load is requested. The load itself lives in the
        // screen's filter-index effect.
        retryCountState.intValue += 1
    }
    // The loading flag is cleared even when no index was requested.
    loadingState.value = false
}

/**
 * Ends a submission as failed: the submitting flag is cleared, and the refund presentation
 * finishes with success = false for that target.
 */
internal fun onStoreOrderOperationFinished(
    target: StoreOrderOperationTarget,
    submittingState: MutableState<Boolean>,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>
) {
    submittingState.value = false
    presentationState.value = presentationState.value.finishSubmitting(target, success = false)
}

/**
 * Clears the operation target before opening the order at checkout, so the dialog bound to that
 * target closes.
 */
internal fun onStoreOrderCheckoutOpen(
    context: Context,
    target: StoreOrderOperationTarget,
    operationTargetState: MutableState<StoreOrderOperationTarget?>,
    uiState: State<StoreOrderListUiState>
) {
    operationTargetState.value = null
    openStoreOrderDetail(
        context = context,
        orderId = target.orderId,
        title = target.title,
        workflowStage = OrderWorkflowStage.CHECKOUT
    )
}

/**
 * Routes to the order activity's detail module. The workflow stage is passed by its enum name, and
 * the title goes in as the table name.
 */
internal fun openStoreOrderDetail(
    context: Context,
    orderId: Long,
    title: String,
    workflowStage: OrderWorkflowStage
) {
    JumpCenter.jump(
        context = context,
        uri = RouterConfig.orderActivityUri(),
        bundle = Bundle().apply {
            putLong("extra_order_id", orderId)
            putString("extra_table_name", title)
            putString("extra_page_module", "ORDER_DETAIL")
            putString("extra_workflow_stage", workflowStage.name)
        }
    )
}

/**
 * Returns false without launching when the coordinator refuses to start the target. Otherwise it
 * launches the operation and returns true. onResult receives the outcome, and onFinished runs
 * after a failure that finishFailure accepts.
 */
internal fun submitStoreOrderOperation(
    coroutineScope: CoroutineScope,
    target: StoreOrderOperationTarget,
    operationCoordinator: StoreOrderOperationCoordinator,
    expectedRefundShopToken: ShopDataScopeToken?,
    cancelReason: String,
    cancelPrintKitchenTicket: Boolean,
    returnInventory: Boolean,
    onResult: (StoreOrderOperationTarget, Boolean) -> Unit,
    onFinished: () -> Unit,
    // A refund reuses the cancel choices unless it is given its own.
    refundReason: String = cancelReason,
    refundReturnInventory: Boolean = returnInventory,
    refundPrintGuestTicket: Boolean = false,
    refundPrintKitchenTicket: Boolean = cancelPrintKitchenTicket,
): Boolean {
    if (!operationCoordinator.tryStart(target)) return false
    val task = coroutineScope.launchIsolated {
        try {
            // A missing token throws here. The outer catch then releases the coordinator, calls
            // onFinished and rethrows.
            val refundToken = requireNotNull(expectedRefundShopToken)
            // The scope is checked before any order call, so an operation never runs against a
            // different shop.
            ShopDataScope.requireUnchanged(refundToken)
            // Cancellation is rethrown; any other failure is reported as an unsuccessful result.
            val finalSuccess = try {
                // A refund always counts as paid. A cancel looks up completed payment lines, and
                // any such line changes how the execution is resolved.
                val hasPayment = when (target.operationType) {
                    StoreOrderOperationType.REFUND -> true
                    StoreOrderOperationType.CANCEL -> OrderUtil.loadCompletedPaymentLines(target.orderId).isNotEmpty()
                }
                val executionType = resolveStoreOrderOperationExecution(
                    operationType = target.operationType,
                    hasCompletedPayment = hasPayment,
                )
                CoreLogger.i(
                    "StoreOrderList",
                    "店内订单操作开始 orderId=${target.orderId} type=${target.operationType} " +
                        "execution=$executionType hasCompletedPayment=$hasPayment",
                )
                Result.success(
                    when (executionType) {
                        // A plain cancel never prints a guest ticket. Only the kitchen ticket
                        // choice is passed through.
                        StoreOrderOperationExecution.CANCEL -> OrderUtil.cancelOrder(
                            orderId = target.orderId,
                            reason = cancelReason,
                            returnInventory = returnInventory,
                            printGuestTicket = false,
                            printKitchenTicket = cancelPrintKitchenTicket,
                        )
                        StoreOrderOperationExecution.REFUND -> {
                            // The scope is checked again right before the refund call, since the
                            // payment lookup may have taken time.
                            ShopDataScope.requireUnchanged(requireNotNull(expectedRefundShopToken))
                            OrderUtil.refundCompletedOrder(
                                orderId = target.orderId,
                                reason = refundReason,
                                returnInventory = refundReturnInventory,
                                printGuestTicket = refundPrintGuestTicket,
                                printKitchenTicket = refundPrintKitchenTicket,
                            )
                        }
                        // This execution calls nothing and reports failure. The payments must be
                        // handled elsewhere.
                        StoreOrderOperationExecution.PAYMENT_REQUIRES_HANDLING -> false
                    }
                )
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }.getOrElse { throwable ->
                CoreLogger.e("StoreOrderList", "店内订单操作异常 orderId=${target.orderId} type=${target.operationType}", throwable)
                false
            }
            onResult(target, finalSuccess)
        } catch (throwable: Throwable) {
            if (operationCoordinator.finishFailure(target)) {
                onFinished()
            }
            throw throwable
        }
    }
    // Also covers a job that fails or is cancelled before or outside the try block. onFinished
    // runs only when finishFailure returns true in this call.
    task.invokeOnCompletion { throwable ->
        if (throwable != null && operationCoordinator.finishFailure(target)) {
            onFinished()
        }
    }
    return true
}

/**
 * Prints a customer receipt for the order and tells the user the outcome with a toast.
 */
internal suspend fun printStoreOrderReceipt(
    context: Context,
    orderId: Long,
) {
    // Cancellation is passed on; any other failure is reported to the user.
    val result = try {
        Result.success(
            withContext(Dispatchers.IO) {
                // printCustomerOrder runs on the IO dispatcher and returns whether the print was
                // queued.
                CorePrintCoordinatorStore.get().printCustomerOrder(orderId)
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    // Queued and not-queued results each get their own toast.
    result.onSuccess { queued ->
        if (queued) {
            Toaster.show(context.getString(CoreR.string.core_common_reprint_queued))
        } else {
            Toaster.show(context.getString(CoreR.string.core_common_reprint_not_queued))
        }
    }.onFailure { throwable ->
        val message = throwable.requestFailureTextOrNull()
            ?.resolve(context)
            ?: context.getString(CoreR.string.core_common_reprint_not_queued)
        Toaster.show(message)
    }
}

/**
 * A preview that renders only a placeholder text inside the app theme, not the order list.
 */
@Preview(showBackground = true)
@Composable
private fun StoreOrderListScreenPreview() {
    OrderSystemTheme {
        Text("Order list preview", style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Like the readers above, each of the helpers down to setFilterUiStateD returns or replaces a
 * single state value, and nothing else.
 */
private fun readShopScopeSnapshot(state: State<StoreOrderShopScopeSnapshot>): StoreOrderShopScopeSnapshot = state.value

private fun readLongStateA(state: State<Long>): Long = state.value

private fun readTableDisplayArea(state: State<TableDisplayAreaSettings>): TableDisplayAreaSettings = state.value

private fun readLongStateB(state: State<Long>): Long = state.value

private fun readLongStateC(state: State<Long>): Long = state.value

private fun setIntStateA(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateB(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStringStateA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedIdsState(state: MutableState<Set<Long>>, value: Set<Long>) {
    state.value = value
}

private fun setFilterIndexState(state: MutableState<StoreOrderFilterIndex>, value: StoreOrderFilterIndex) {
    state.value = value
}

private fun setStringStateB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntStateC(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readStoreOrderListUiState(state: State<StoreOrderListUiState>): StoreOrderListUiState = state.value

private fun setLongStateD(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setDetailsState(state: MutableState<Map<Long, StoreOrderDetailUiState>>, value: Map<Long, StoreOrderDetailUiState>) {
    state.value = value
}

private fun setLongStateE(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setNamesState(state: MutableState<Map<Long, String>>, value: Map<Long, String>) {
    state.value = value
}

private fun setCountsState(state: MutableState<Map<Long, Int>>, value: Map<Long, Int>) {
    state.value = value
}

private fun setIntStateD(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateE(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRefundDialogState(
    state: MutableState<StoreOrderRefundDialogPresentation?>,
    value: StoreOrderRefundDialogPresentation?,
) {
    state.value = value
}

private fun setOperationTargetState(
    state: MutableState<StoreOrderOperationTarget?>,
    value: StoreOrderOperationTarget?,
) {
    state.value = value
}

private fun setShopScopeTokenState(state: MutableState<ShopDataScopeToken?>, value: ShopDataScopeToken?) {
    state.value = value
}

private fun setFilterUiStateA(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setFilterUiStateB(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setFilterUiStateC(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setLongMapState(state: MutableState<Map<Long, Long>>, value: Map<Long, Long>) {
    state.value = value
}

private inline fun readPresentationUiState(
    state: State<StoreOrderListPresentationUiState>,
): StoreOrderListPresentationUiState = state.value

private fun setFilterUiStateD(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

@Composable
private fun showRuntimeScreen(
    modifier: Modifier,
    state: StoreOrderListUiState,
    status: StoreOrderStatus,
    pollingIntervalMs: Long?,
    silentPatrolIntervalMs: Long?,
    pageSize: Long,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
) {
    StoreOrderListRuntimeScreen(
        modifier,
        state,
        status,
        pollingIntervalMs,
        silentPatrolIntervalMs,
        pageSize,
        onPrevPage,
        onNextPage,
    )
}

@Composable
private fun showListScreen(
    modifier: Modifier,
    state: StoreOrderListUiState,
    status: StoreOrderStatus,
    pollingIntervalMs: Long?,
) {
    StoreOrderListScreen(
        modifier,
        state,
        status,
        pollingIntervalMs,
    )
}

/**
 * The generic helpers take any MutableState and replace its value, so one helper can serve states
 * of different types. writeIndex, writeRevision and writeVersion set an int state.
 */
private fun <T> writeCounts(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeFilterIndex(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeFilterPending(state: MutableState<T>, value: T) {
    state.value = value
}

private fun writeIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun <T> writeKeyword(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeRefundPresentation(state: MutableState<T>, value: T) {
    state.value = value
}

private fun writeRevision(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun <T> writeSelection(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeTargetId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeText(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writeTitles(state: MutableState<T>, value: T) {
    state.value = value
}

private fun writeVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}
