package com.selvero.xyxpos.pos.orderlist

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.base.FlowTraceContent
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback4
import com.selvero.xyxpos.core.ui.authorization.authorizedCallbackBy
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType
import com.selvero.xyxpos.pos.dialog.CancelOrderDialog
import com.selvero.xyxpos.pos.order.TerminalOrderDetailScreen
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR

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
    val shopDataScopeToken = ShopDataScope.captureTokenOrNull()
    val tableDisplayAreaRevision by TableDisplayAreaSettingsStore.revision.collectAsStateWithLifecycle()
    // Without a shop, default settings are used immediately. With a shop and nothing cached, this
    // stays null until the read finishes, and the presentation waits for it.
    val initialAreaSettings =
        TableDisplayAreaSettingsStore.peek()
            ?: if (currentShopId == null) TableDisplayAreaSettings() else null
    val areaSettings by produceState<TableDisplayAreaSettings?>(
        initialAreaSettings,
        currentShopId,
        tableDisplayAreaRevision,
    ) {
        // With no shop the initial value is kept as it is.
        if (currentShopId != null) {
            value = withContext(Dispatchers.IO) {
                TableDisplayAreaSettingsStore.read(context, currentShopId)
            }
        }
    }
    val orderReceiveSourceRevision by OrderReceiveSourcePreferenceStore.revision.collectAsStateWithLifecycle()
    val receiveSources =
        remember(context, currentShopId, orderReceiveSourceRevision) {
            // Only a positive shop id reads stored preferences. Anything else accepts all sources.
            currentShopId
                ?.takeIf { it > 0L }
                ?.let { shopId -> OrderReceiveSourcePreferenceStore.read(context, shopId).sources }
                ?: setOf(OrderReceiveSource.ALL)
        }
    // null means every order source is accepted
    val acceptedOrderSources =
        remember(receiveSources) {
            // This is null when ALL is among the sources, meaning nothing is filtered by source.
            receiveSources.takeUnless { it.contains(OrderReceiveSource.ALL) }
        }
    val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    val operationCoordinator = remember { StoreOrderOperationCoordinator() }
    var operationInFlight by remember { mutableStateOf(false) }
    var runtimeReloadTrigger by remember { mutableIntStateOf(0) }
    // This starts at -1 while the trigger starts at 0, so nothing counts as settled until the
    // first reload finishes. Details and the filter index wait on that equality.
    var lastSuccessfulReloadTrigger by remember { mutableIntStateOf(-1) }
    var listReloadError by remember { mutableStateOf<String?>(null) }
    // An empty set means no specific order is known to have changed, so recovery may still run
    // incrementally. Null forces a full load.
    var pendingChangedOrderIds by remember { mutableStateOf<Set<Long>?>(emptySet()) }
    var filterIndex by remember(currentShopId) { mutableStateOf<StoreOrderFilterIndex?>(null) }
    var filterIndexLoadError by remember(currentShopId) { mutableStateOf<String?>(null) }
    var filterIndexRequestTrigger by remember { mutableIntStateOf(0) }
    val initialListCacheEntry =
        remember(currentShopId, initialState) {
            // The runtime cache is consulted only when the caller did not pass a ready state.
            if (initialState.contentReady) {
                null
            } else {
                StoreOrderRuntimeData.peekListCacheEntry(currentShopId)
            }
        }
    val initialUiState =
        remember(initialState, initialListCacheEntry, initialRequestedOrderId) {
            val baseState = initialListCacheEntry?.uiState ?: initialState
            if (initialRequestedOrderId == null) {
                baseState
            } else {
                // For a requested order, the filter falls back to the empty defaults with the
                // route's status. The presentation is cleared so it is rebuilt rather than reused.
                baseState.copy(
                    filterState =
                        StoreOrderRuntimeData.emptyListUiState().filterState.copy(
                            selectedOrderStatus = initialSelectedStatus,
                        ),
                    presentationState = StoreOrderListPresentationUiState(),
                )
            }
        }
    // Long.MIN_VALUE marks that no query window is shown yet. Unless a cache entry supplied a
    // token, the first reload compares unequal and takes the full path.
    var displayedQueryWindowToken by remember(initialState, initialListCacheEntry) {
        mutableStateOf(initialListCacheEntry?.queryWindowToken ?: Long.MIN_VALUE)
    }
    // The prefetch waits one frame and then for the page transition, so it does not compete with
    // the first draw.
    CoreLaunchedEffect(Unit) {
        withFrameNanos { }
        CorePageTransitionGate.awaitTransitionIdle()
        CoreCacheWarmupCoordinator.prefetchLatestLanOperationalState()
    }
    // Null pending ids force the next reload to be a full load.
    val reloadAll: () -> Unit = {
        pendingChangedOrderIds = null
        runtimeReloadTrigger += 1
    }
    LifecycleAwareOrderSyncObserver(
        "StoreOrderList",
        500L,
        onOrdersChanged = { changedOrderIds: Set<Long>? ->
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
        onResyncRequired = reloadAll,
        onLifecycleResume = reloadAll,
    )
    // The first ON_START arrives while the stopped flag is still false, so only a return from a
    // real stop reloads.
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
                    pendingChangedOrderIds = null
                    runtimeReloadTrigger += 1
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    val uiState by produceState(initialUiState, initialState, initialSelectedStatus, runtimeReloadTrigger) {
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_list start trigger=$runtimeReloadTrigger selectedStatus=$initialSelectedStatus",
        )
        // Revisions are captured before the load starts. The result is stored against these
        // values, so a change that lands during the load makes the cache refuse the result rather
        // than keep it.
        val expectedOrderRevision = OrderSyncBridge.currentOrderRevision()
        val expectedQueryWindowToken = currentStoreOrderQueryWindowToken()
        val expectedPricingRevision = currentStoreOrderPricingRevision()
        val contentReady = value.contentReady
        // On the very first run, a ready state backed by a current cache entry is accepted without
        // loading.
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
        // The spinner is shown only when nothing is on screen yet. Otherwise the old list stays
        // visible during the reload.
        if (!contentReady) {
            value = value.copy(loading = true)
        }
        val activeOrderId = operationCoordinator.activeTarget()?.orderId
        val currentState = value
        val displayedToken = displayedQueryWindowToken
        val changedSinceSnapshot =
            currentShopId?.let { shopId ->
                OrderSyncBridge.changedOrderIdsSince(
                    shopId,
                    currentState.sourceOrderRevision,
                    expectedOrderRevision,
                )
            }
        // If the shown snapshot is older than the current revision, the bridge's change log since
        // the snapshot is used. Otherwise the ids queued by the observer are used. Null means the
        // change set is unknown.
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
        var reloadMode = "full"
        val result =
            try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        // The incremental path needs all three: content already on screen, a known
                        // set of ids to patch, and the same query window that is shown. Any miss
                        // falls back to a full load for the selected status.
                        if (contentReady && recoveryOrderIds != null && displayedToken == expectedQueryWindowToken) {
                            reloadMode = "incremental"
                            StoreOrderRuntimeData.recoverListUiState(currentShopId, currentState, recoveryOrderIds)
                        } else {
                            StoreOrderRuntimeData.loadListUiState(currentShopId, initialSelectedStatus)
                        }
                    },
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown so that a trigger change can cancel this run, instead
                // of having it reported as a load failure.
                if (e is CancellationException) throw e
                Result.failure(e)
            }
        val loadedState =
            result.getOrElse { error ->
                CoreLogger.e("StoreOrderList", "\u5e97\u5185\u8ba2\u5355\u5217\u8868\u5237\u65b0\u5931\u8d25", error)
                val message =
                    requestFailureTextOrNull(error)?.resolve(context)
                        ?: context.getString(R.string.pos_failed_to_load_order_list)
                // The state is marked ready so the error message replaces the spinner.
                value = value.copy(contentReady = true, loading = false, loadErrorMessage = message)
                CoreLogger.perf(
                    "RefreshTrace",
                    "store_order_list finish trigger=$runtimeReloadTrigger result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                listReloadError = message
                // The notice is shown only when a list was already visible. On a first load the
                // in-place error is enough.
                if (contentReady) {
                    CoreProminentNoticeManager.showError(message)
                }
                return@produceState
            }
        val refreshedState =
            loadedState.copy(
                contentReady = true,
                loading = false,
                loadErrorMessage = null,
                sourceOrderRevision = expectedOrderRevision,
            )
        val settledCurrentState = value.copy(contentReady = true, loading = false, loadErrorMessage = null)
        val snapshotChanged = withContext(Dispatchers.Default) { refreshedState != settledCurrentState }
        // When nothing changed, the current instance is kept, which avoids replacing the displayed
        // state.
        val cacheCandidate = if (snapshotChanged) refreshedState else settledCurrentState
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
        // The store refused the snapshot, meaning orders or the query window moved on while it
        // loaded. Derived caches are dropped and the trigger is bumped. Because the trigger is a
        // key of this produceState, the bump cancels this run and starts a full reload, since the
        // pending ids are null.
        if (!cacheAccepted) {
            // the snapshot is outdated: drop derived caches and load again
            StoreOrderRuntimeData.invalidateDetailUiStates(currentShopId, null)
            StoreOrderRuntimeData.invalidateFilterIndex(currentShopId)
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
        // The window token is recorded only after the cache accepted the snapshot.
        displayedQueryWindowToken = expectedQueryWindowToken
        if (snapshotChanged) {
            value = refreshedState
        } else if (!contentReady) {
            value = settledCurrentState
        }
        listReloadError = null
        lastSuccessfulReloadTrigger = runtimeReloadTrigger
        CoreLogger.perf(
            "RefreshTrace",
            "store_order_list finish trigger=$runtimeReloadTrigger mode=$reloadMode orders=${refreshedState.orders.size} " +
                "details=${refreshedState.orderDetails.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms",
        )
    }
    // The operation counts as finished once the reload it is waiting for has succeeded.
    CoreLaunchedEffect(lastSuccessfulReloadTrigger) {
        if (operationCoordinator.finishSuccessfulRefresh(lastSuccessfulReloadTrigger) != null) {
            operationInFlight = false
        }
    }
    val initialSnapshotMatchesRoute =
        remember(initialUiState, initialSelectedStatus) {
            canReuseStoreOrderSnapshotSelection(
                initialUiState.filterState.selectedOrderStatus,
                initialSelectedStatus,
            )
        }
    val initialSelectionId =
        remember(initialUiState, initialSnapshotMatchesRoute, initialSelectedStatus, initialRequestedOrderId) {
            when {
                initialRequestedOrderId != null -> initialRequestedOrderId
                initialSnapshotMatchesRoute ->
                    resolveStoreOrderInitialSelectionId(initialUiState.stableIndex, initialSelectedStatus)
                else -> null
            }
        }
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
    // For a requested order, details load right away. Otherwise they wait until the list is drawn
    // or a row is tapped.
    var detailMayLoad by remember(initialRequestedOrderId) { mutableStateOf(initialRequestedOrderId != null) }
    var detailCache by remember {
        mutableStateOf(initialDetailFacts?.let { mapOf(it.id to it) } ?: emptyMap())
    }
    var detailLoadingOrderId by remember { mutableStateOf<Long?>(null) }
    var detailErrors by remember { mutableStateOf(emptyMap<Long, String>()) }
    var detailRevisionRetryCounts by remember { mutableStateOf(emptyMap<Long, Int>()) }
    var lastRequestedDetailRetry by remember { mutableIntStateOf(0) }
    var detailRetryTrigger by remember { mutableIntStateOf(0) }
    var filterDrawerVisible by remember { mutableStateOf(false) }
    var dateRangeDialogVisible by remember { mutableStateOf(false) }
    var refundDialog by remember { mutableStateOf(StoreOrderRefundDialogPresentation()) }
    var cancelTarget by remember { mutableStateOf<StoreOrderOperationTarget?>(null) }
    var pendingCancelTarget by remember { mutableStateOf<StoreOrderOperationTarget?>(null) }
    var cancelSubmitting by remember { mutableStateOf(false) }
    // Back closes the topmost layer first: the cancel dialog (unless it is submitting), then the
    // date dialog, then the refund dialog, then the drawer.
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
    var appliedFilterState by remember(initialUiState, initialSelectedStatus) {
        mutableStateOf(initialUiState.filterState.copy(selectedOrderStatus = initialSelectedStatus))
    }
    // The draft restarts from the applied filter whenever the applied filter changes.
    var draftFilterState by remember(appliedFilterState) { mutableStateOf(appliedFilterState) }
    var displayedFilterState by remember(initialUiState, initialSelectedStatus) {
        mutableStateOf(initialUiState.filterState.copy(selectedOrderStatus = initialSelectedStatus))
    }
    val stableIndex = uiState.stableIndex
    val orderIds = stableIndex.orderIds
    val validOrderIds = stableIndex.orderIdSet
    val orderDetails = uiState.orderDetails
    val newestDetails = remember(orderDetails) { uiState.orderDetails.associateBy { it.id } }
    CoreLaunchedEffect(initialSelectedStatus) {
        appliedFilterState = appliedFilterState.copy(selectedOrderStatus = initialSelectedStatus)
    }
    CoreLaunchedEffect(orderIds, uiState.selectedOrder?.id, initialSnapshotMatchesRoute) {
        // The selection is repaired only when the selected id has left the list.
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
        // Ids no longer in the list are dropped, and details carried by the list override older
        // cached ones.
        detailCache = detailCache.filterKeys { validOrderIds.contains(it) } + newestDetails
        detailRevisionRetryCounts = detailRevisionRetryCounts.filterKeys { validOrderIds.contains(it) }
    }
    // details load only once the list reload for the current trigger has finished
    val settledDetailVersion = runtimeReloadTrigger.takeIf { it == lastSuccessfulReloadTrigger }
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
        // A retry bump that has not been consumed yet forces a network load, even if a cached
        // detail exists.
        val forceReload = lastRequestedDetailRetry != detailRetryTrigger
        val cachedDetail = StoreOrderRuntimeData.peekDetailUiState(currentShopId, orderId)
        if (!forceReload && cachedDetail != null) {
            detailCache = detailCache + (orderId to cachedDetail)
            detailErrors = detailErrors - orderId
            detailLoadingOrderId = null
            return@CoreLaunchedEffect
        }
        val startedAt = SystemClock.elapsedRealtime()
        lastRequestedDetailRetry = detailRetryTrigger
        val detailFacts = StoreOrderRuntimeData.peekDetailOrderFacts(currentShopId, orderId)
        if (detailFacts != null) {
            detailCache = detailCache + (orderId to detailFacts)
        }
        // The spinner is shown only when there are no cached facts to display meanwhile.
        detailLoadingOrderId = orderId.takeUnless { detailFacts != null }
        detailErrors = detailErrors - orderId
        val revisionToken = StoreOrderRuntimeData.captureDetailRevision(currentShopId, orderId)
        // Without a revision token the result could not be validated, so the load is retried by
        // bumping the trigger. The bump also makes the next run a forced reload. After the allowed
        // attempts run out, the order shows a load error instead.
        if (revisionToken == null) {
            var attempts = detailRevisionRetryCounts[orderId] ?: 0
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
                        StoreOrderRuntimeData.loadDetailUiState(orderId)
                    },
                )
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                Result.failure(e)
            }
        result.onSuccess { detail ->
            val outcome =
                if (detail != null) {
                    // The update is refused when the order changed after the token was captured.
                    // The result is then dropped and the trigger bump loads it again.
                    if (StoreOrderRuntimeData.updateDetailUiState(currentShopId, detail, revisionToken)) {
                        detailCache = detailCache + (detail.id to detail)
                        detailRevisionRetryCounts = detailRevisionRetryCounts - detail.id
                        "success"
                    } else {
                        detailRetryTrigger += 1
                        "stale_discarded"
                    }
                } else {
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
    // Details carried by the list take precedence over separately loaded ones.
    val mergedDetails = remember(detailCache, newestDetails) { detailCache + newestDetails }
    var presentationInputsReady by remember { mutableStateOf(false) }
    var initialRoutePresentationReady by remember(initialSnapshotMatchesRoute) {
        mutableStateOf(initialSnapshotMatchesRoute)
    }
    val filterIndexOrderRevisions = stableIndex.orderRevisions
    var displayedOrderRevisions by remember(initialUiState) {
        mutableStateOf(initialUiState.stableIndex.orderRevisions)
    }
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
        // The filter index is built only for a list reload that has settled for the current
        // trigger.
        if (lastSuccessfulReloadTrigger != runtimeReloadTrigger) return@CoreLaunchedEffect
        val requestedFilterState = appliedFilterState
        val requestedOrderRevisions = filterIndexOrderRevisions
        val requestedOrderRevision = OrderSyncBridge.currentOrderRevision()
        val requestedTrigger = runtimeReloadTrigger
        val cachedIndex = StoreOrderRuntimeData.peekFilterIndex(currentShopId, stableIndex)
        if (cachedIndex != null) {
            filterIndex = cachedIndex
            filterIndexLoadError = null
            return@CoreLaunchedEffect
        }
        filterIndex = null
        // The stale error is cleared only for filters that need the index.
        if (requiresStoreOrderFilterIndex(requestedFilterState)) {
            filterIndexLoadError = null
        }
        withFrameNanos { }
        // an index nobody asked for yet waits until the page transition is over
        if (!requiresStoreOrderFilterIndex(appliedFilterState) && filterIndexRequestTrigger == 0) {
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
        // The result is applied only if none of the inputs moved while the index was being built.
        // A stale result on a filter that needs the index surfaces as an error rather than a
        // silent empty list.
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
                // This resets to 0, so later loads that nobody explicitly asked for go back to
                // waiting for the page transition.
                filterIndexRequestTrigger = 0
            } else if (inputsCurrent && requiresStoreOrderFilterIndex(requestedFilterState)) {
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
            if (
                requestedFilterState == appliedFilterState &&
                requestedOrderRevisions == filterIndexOrderRevisions &&
                requestedOrderRevision == OrderSyncBridge.currentOrderRevision() &&
                requestedTrigger == runtimeReloadTrigger &&
                lastSuccessfulReloadTrigger == runtimeReloadTrigger &&
                requiresStoreOrderFilterIndex(requestedFilterState)
            ) {
                filterIndexLoadError = context.getString(CoreR.string.core_common_failed_to_load_data)
            }
            CoreLogger.perf(
                "RefreshTrace",
                "store_order_filter_index finish result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
    }
    // The index is used only if it matches the current shop, list revisions and order revision,
    // and is the exact instance still cached. Anything else counts as missing.
    val requiredFilterIndex =
        if (requiresStoreOrderFilterIndex(appliedFilterState)) {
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
    val presentationInputs =
        remember(filterTabs, requiredFilterIndex, acceptedOrderSources, areaSettings) {
            // All presentation inputs are packed into one value so that they act as a single
            // produceState key.
            Triple(uiState.filterTabs, requiredFilterIndex, acceptedOrderSources to areaSettings)
        }
    val currentAreaSettings = areaSettings
    // The snapshot presentation is reusable only when neither sources nor areas narrow the list.
    val initialPresentationState =
        if (acceptedOrderSources == null && currentAreaSettings != null && currentAreaSettings.allAreasEnabled) {
            initialUiState.presentationState
        } else {
            StoreOrderListPresentationUiState()
        }
    val presentationState by produceState(
        initialPresentationState,
        uiState.orders,
        appliedFilterState,
        presentationInputs,
    ) {
        // Readiness is cleared on every restart. An early return keeps the previous value but
        // leaves the inputs marked as unsettled.
        presentationInputsReady = false
        val settings = areaSettings ?: return@produceState
        // A filter that needs the index waits until a matching index exists.
        if (requiresStoreOrderFilterIndex(appliedFilterState) && requiredFilterIndex == null) {
            return@produceState
        }
        // reuse the snapshot presentation when nothing narrows it down
        val reusablePresentation =
            uiState.presentationState.takeIf {
                acceptedOrderSources == null &&
                    settings.allAreasEnabled &&
                    it.resolved &&
                    appliedFilterState == uiState.filterState
            }
        value =
            reusablePresentation
                ?: withContext(Dispatchers.Default) {
                    buildStoreOrderListPresentation(
                        requiredFilterIndex,
                        acceptedOrderSources,
                        settings,
                        uiState,
                        appliedFilterState,
                    )
                }
        displayedFilterState = appliedFilterState
        displayedOrderRevisions = filterIndexOrderRevisions
        presentationInputsReady = true
        initialRoutePresentationReady = true
    }
    // Selection and content-drawn reporting run only when the presentation was built from exactly
    // the current list, shop, revision, filter and index.
    val presentationInputsSettled =
        presentationInputsReady &&
            lastSuccessfulReloadTrigger == runtimeReloadTrigger &&
            ShopDataScope.currentShopIdOrNull() == currentShopId &&
            uiState.sourceOrderRevision == orderRevision &&
            displayedFilterState == appliedFilterState &&
            displayedOrderRevisions == filterIndexOrderRevisions &&
            (!requiresStoreOrderFilterIndex(appliedFilterState) || requiredFilterIndex != null)
    val displayOrders = presentationState.orders
    val displayOrderIds = presentationState.orderIds
    var initialVisibleSelectionApplied by remember { mutableStateOf(false) }
    val selectionContext = displayedFilterState
    var appliedSelectionContext by remember { mutableStateOf<StoreOrderFilterUiState?>(null) }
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
    val selectedListItem =
        selectedOrderId?.let { presentationState.orderById[it] }
            ?: displayOrders.firstOrNull().takeUnless {
                initialRequestedOrderId != null && !initialVisibleSelectionApplied
            }
    val selectedDetail =
        selectedListItem?.let { item ->
            mergedDetails[item.id] ?: uiState.selectedOrder?.takeIf { it.id == item.id }
        }
    val selectedDetailError = selectedListItem?.let { detailErrors[it.id] }
    // Note that && binds tighter than ||. The detail is pending when there is neither a detail nor
    // an error, or whenever details are not yet allowed to load.
    val initialDetailPending =
        selectedListItem != null && (selectedDetail == null && selectedDetailError == null || !detailMayLoad)
    FlowTraceContent(
        "order.runtime",
        "orders=${displayOrders.size} selectedId=${selectedListItem?.id} detailPending=$initialDetailPending " +
            "presentationResolved=${presentationState.resolved} inputsSettled=$presentationInputsSettled",
    )
    val contentView = LocalView.current
    val runtimeContentVisible =
        uiState.contentReady && initialRoutePresentationReady && presentationState.resolved
    // a requested order outside the visible list is shown on its own detail screen
    val showRequestedDetail =
        runtimeContentVisible &&
            presentationInputsSettled &&
            initialRequestedOrderId != null &&
            !initialVisibleSelectionApplied &&
            !displayOrderIds.contains(initialRequestedOrderId)
    // Each of these flags makes its log line fire once for this screen instance.
    val listContentReadyReported = remember { AtomicBoolean(false) }
    CoreLaunchedEffect(runtimeContentVisible, showRequestedDetail) {
        if (!runtimeContentVisible) return@CoreLaunchedEffect
        contentView.awaitNextDraw()
        onRuntimeContentDrawn()
        // For a plain list route, details start loading only after the list has been drawn once.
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
    // The loaded date range is adopted only while the applied filter has none of its own.
    CoreLaunchedEffect(uiState.filterState.dateRangeText) {
        if (appliedFilterState.dateRangeText.isBlank() && !uiState.filterState.dateRangeText.isBlank()) {
            appliedFilterState = appliedFilterState.copy(dateRangeText = uiState.filterState.dateRangeText)
            draftFilterState = draftFilterState.copy(dateRangeText = uiState.filterState.dateRangeText)
        }
    }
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
            // The coordinator holds the operation until the reload for this new trigger succeeds.
            operationCoordinator.awaitRefresh(target, runtimeReloadTrigger)
        } else {
            // On failure nothing is reloaded. The target is released and the actions are
            // re-enabled.
            operationCoordinator.release(target)
            operationInFlight = false
        }
        refundDialog = refundDialog.dismissIfIdle()
    }

    Box(modifier = modifier.fillMaxSize()) {
        if (showRequestedDetail && initialRequestedOrderId != null) {
            TerminalOrderDetailScreen(initialRequestedOrderId, runtimeReloadTrigger)
        } else if (runtimeContentVisible) {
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
                    // Retry handles the list error first, then the filter index error, then the
                    // selected detail.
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
                    draftFilterState = appliedFilterState
                    dateRangeDialogVisible = true
                },
                displayedFilterState.selectedTimeType,
                { type: StoreOrderTimeType ->
                    val nextFilterState =
                        appliedFilterState.withStoreOrderTimeType(type, uiState.businessDateText)
                    filterIndexLoadError = null
                    appliedFilterState = nextFilterState
                    draftFilterState = nextFilterState
                    // An index load is requested only when the new filter needs one and none is
                    // held.
                    if (requiresStoreOrderFilterIndex(nextFilterState) && filterIndex == null) {
                        filterIndexRequestTrigger += 1
                    }
                },
                { status: StoreOrderStatus ->
                    filterIndexLoadError = null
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
                hasRequestedOrder = initialRequestedOrderId != null,
            )
        }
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
                { enabled: Boolean -> draftFilterState = draftFilterState.copy(includeRefunded = enabled) },
                { type: StoreOrderDiningType? -> draftFilterState = draftFilterState.copy(selectedDiningType = type) },
                {
                    // Reset keeps the current date range but clears every other filter.
                    draftFilterState =
                        StoreOrderFilterUiState(
                            dateRangeText = uiState.filterState.dateRangeText,
                            selectedOrderStatus = StoreOrderStatus.ALL,
                            includeRefunded = false,
                        )
                },
                {
                    val nextFilterState = draftFilterState
                    filterIndexLoadError = null
                    appliedFilterState = nextFilterState
                    if (requiresStoreOrderFilterIndex(nextFilterState) && filterIndex == null) {
                        filterIndexRequestTrigger += 1
                    }
                    filterDrawerVisible = false
                },
            )
        }
        if (dateRangeDialogVisible) {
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
                        if (requiresStoreOrderFilterIndex(nextFilterState) && filterIndex == null) {
                            filterIndexRequestTrigger += 1
                        }
                    }
                    dateRangeDialogVisible = false
                },
            )
        }
        val refundTarget = refundDialog.target
        if (refundTarget != null) {
            // The dialog state must be present whenever a refund target is set. A null here
            // throws.
            val refundUiState = requireNotNull(refundDialog.uiState)
            val submitRefund =
                authorizedCallback4("pos_orderManager_refund", refundTarget) {
                        reason: String, restock: Boolean, refundPayment: Boolean, notifyCustomer: Boolean ->
                    operationInFlight = true
                    // Submitting is marked before the coroutine starts, so the dialog cannot be
                    // dismissed or resubmitted meanwhile.
                    refundDialog = refundDialog.startSubmitting()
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
                        refundDialog = refundDialog.finishSubmitting(succeeded)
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
                            operationCoordinator.cancel(context, cancelOrderTarget, reason, restock, notifyCustomer)
                        cancelSubmitting = false
                        pendingCancelTarget = null
                        // On failure the cancel dialog stays open so the user can retry.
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
                    // Dismissing is ignored while a cancel is being submitted.
                    if (!cancelSubmitting) {
                        cancelTarget = null
                    }
                },
                submitCancel,
                {
                    // The dialog is closed before leaving for the reason settings.
                    cancelTarget = null
                    StoreOrderOperationNavigator.openCancelReasonSettings(
                        context,
                        cancelOrderTarget.orderId,
                        uiState.businessDateText,
                    )
                },
                cancelSubmitting,
            )
        }
    }
}
