package com.selvero.xyxpos.kds

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.KdsDishAdvanceResult
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.kds.KdsOrderTimeWindow
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState
import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsSearchUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsSourceSnapshot
import com.selvero.xyxpos.kds.bean.KdsStageCompletionDialogUiState
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class KdsActivity : BaseActivity() {
    /**
     * KDS_SEARCH_QUERY_MAX_LENGTH caps the search draft in updateSearchDraft, and
     * PERIODIC_REFRESH_INTERVAL_MILLIS is the sleep between passes of the periodic refresh loop.
     */
    private companion object {
        private const val TAG = "KdsActivity"
        private const val TAG_REFRESH_TRACE = "RefreshTrace"
        private const val KDS_SEARCH_QUERY_MAX_LENGTH = 80
        private const val PERIODIC_REFRESH_INTERVAL_MILLIS = 30_000L
    }
    /**
     * Pairs a merged-dish card with the printed-item operation produced for it;
     * handleMergedDishActionClick hands each pair to KdsCompletionPrintHandler.merged once the
     * batch has finished.
     */
    internal data class KdsMergedDishActionResult(
        val card: KdsMergedDishDetailCardUiState,
        val operation: KdsPrintedItem,
    )

    /**
     * LazyThreadSafetyMode.NONE skips locking, so the repository is created without
     * synchronization on first access.
     */
    internal val orderRepository by lazy(LazyThreadSafetyMode.NONE) { LocalTableOrderRepository() }
    /**
     * Read once at construction; the selected tabs, filters, snapshot, shop id, revision, merged
     * group key and initial uiState are all seeded from it when it is present.
     */
    private val cachedRuntimeSnapshot = KdsRuntimeCache.peek()
    /**
     * Incremented when each refresh coroutine starts and again in onPause. A load whose captured
     * value no longer matches is discarded: refresh A takes 4, refresh B then takes 5, so when A
     * finishes 4 != 5 and its snapshot is dropped.
     */
    private var refreshRequestVersion = 0
    /**
     * Each rebuild takes the next value and passes it to rebuildUiStateAsync as buildVersion;
     * onPause also bumps it, so builds started before the pause no longer hold the latest value.
     */
    internal var uiBuildVersion = 0
    /**
     * Holds only the debounced refresh from scheduleRefreshKdsData; direct refreshKdsData calls
     * are not stored in a job.
     */
    private var pendingRefreshJob: Job? = null
    private var pendingUiBuildJob: Job? = null
    private var settingsLoadJob: Job? = null
    /**
     * Non-null only between startPeriodicRefresh and onPause.
     */
    private var periodicRefreshJob: Job? = null
    internal val timeoutSpeechTracker = KdsTimeoutSpeechTracker()
    /**
     * True between beginDishAction and finishDishAction. The action entry points return early
     * while it is set, so this screen starts at most one dish mutation at a time.
     */
    internal var dishActionRunning = false
    /**
     * Falls back to WAIT_GARNISH when no cached tab is selected; onResume may still move it to the
     * first tab the station's responsibilities allow.
     */
    private var selectedStage by mutableStateOf(
        cachedRuntimeSnapshot?.screenUiState?.stageTabs?.firstOrNull { it.selected }?.type
            ?: KdsStageTabType.WAIT_GARNISH,
    )
    private var selectedView by mutableStateOf(
        cachedRuntimeSnapshot?.screenUiState?.viewTabs?.firstOrNull { it.selected }?.type
            ?: KdsViewTabType.ORDER,
    )
    private var selectedServiceFilter by mutableStateOf(
        cachedRuntimeSnapshot?.selectedServiceFilter ?: KdsServiceFilterType.ALL,
    )
    private var selectedQuickFilter by mutableStateOf(
        cachedRuntimeSnapshot?.screenUiState?.quickFilters?.firstOrNull { it.selected }?.type
            ?: KdsQuickFilterType.ALL,
    )
    private var timeoutSettings by mutableStateOf(KdsTimeoutSettings())
    internal var stationSettings by mutableStateOf(KdsStationSettings())
    private var pickupManualEnabled by mutableStateOf(false)
    private var stationDisplayName by mutableStateOf("")
    private var workResponsibilities by mutableStateOf(KdsWorkResponsibility.defaultSet())
    /**
     * sourceSnapshot, sourceSnapshotShopId and sourceRevision are written together in
     * refreshKdsData and read together by rebuildUiState and KdsRuntimeCache.update, so the three
     * always describe the same load.
     */
    private var sourceSnapshot by mutableStateOf(cachedRuntimeSnapshot?.sourceSnapshot ?: KdsSourceSnapshot())
    private var sourceSnapshotShopId: Long = cachedRuntimeSnapshot?.shopId
        ?: ShopDataScope.requireCurrentShopId()
    private var sourceRevision: KdsRuntimeRevision = cachedRuntimeSnapshot?.revision ?: KdsRuntimeRevision.current()
    internal var orderSelectionState by mutableStateOf(KdsOrderSelectionUiState())
    internal var quantityDialogState by mutableStateOf<KdsOrderQuantityDialogUiState?>(null)
    internal var stageCompletionDialogState by mutableStateOf<KdsStageCompletionDialogUiState?>(null)
    /**
     * Plain field rather than Compose state; rebuildUiState reads it, and selectMergedDish applies
     * a new selection to uiState directly.
     */
    internal var selectedMergedDishGroupKey: String? = cachedRuntimeSnapshot?.screenUiState?.mergedDetailPanel?.groupKey
    /**
     * False from onResume until settings finish loading. It gates refreshKdsData, the
     * display-window callback, canStartOrderAction, handleMergedDishActionClick and the pending
     * notice host.
     */
    private var settingsReady by mutableStateOf(false)
    private var showReminderDialog by mutableStateOf(false)
    // 草稿与生效查询分开保存；提交或清空后才按新的生效查询重建内容。
    private var searchState by mutableStateOf(KdsSearchUiState())
    /**
     * Kept as fields so the same function objects passed to register in onResume are passed to
     * unregister in onPause.
     */
    private val remoteOrderImportedListener: (Long?) -> Unit = {
        scheduleRefreshKdsData("remote_order")
    }
    private val masterDataImportedListener: () -> Unit = {
        scheduleRefreshKdsData("master_data")
    }
    /**
     * The callback re-reconciles action state and rebuilds from the latest snapshot without
     * reloading. It does nothing while settings are not ready, and onPause cancels it.
     */
    internal val displayWindowRefresh by lazy(LazyThreadSafetyMode.NONE) {
        KdsDisplayWindowRefresh(lifecycleScope, {
            // 显示窗口只影响展示资格，不重跑数据来源；到点后用最近快照重算 UI。
            if (settingsReady) {
                applyOrderActionState()
                rebuildUiState()
            }
        })
    }
    /**
     * Uses the cached screen state with dialogs cleared and actionRunning false. Without a cache
     * it builds from an empty snapshot with default tabs and filters, marked contentReady = false
     * so the screen treats it as not yet loaded.
     */
    internal var uiState by mutableStateOf(
        cachedRuntimeSnapshot?.screenUiState?.copy(
            searchState = searchState,
            quantityDialogState = null,
            stageCompletionDialogState = null,
            actionRunning = false,
        )
            ?: KdsUiStateFactory.buildScreenUiState(
                snapshot = KdsSourceSnapshot(),
                selectedStage = KdsStageTabType.WAIT_GARNISH,
                selectedView = KdsViewTabType.ORDER,
                selectedServiceFilter = KdsServiceFilterType.ALL,
                selectedQuickFilter = KdsQuickFilterType.ALL,
                workResponsibilities = KdsWorkResponsibility.defaultSet(),
            ).copy(contentReady = false)
    )

    /**
     * Registers listeners and starts the periodic loop before settings are loaded. Refreshes they
     * trigger return early until settingsReady becomes true at the end of the settings job.
     */
    override fun onResume() {
        super.onResume()
        settingsReady = false
        pickupManualEnabled = false
        // forResume receives the current time and whether the runtime revision has moved since the
        // shown snapshot was loaded.
        uiState = uiState.forResume(
            System.currentTimeMillis(),
            sourceRevision != KdsRuntimeRevision.current(),
        )
        // When the resumed state is not ready, local selection is taken from uiState and both
        // dialogs are closed, so stale dialogs do not outlive the old content.
        if (!uiState.contentReady) {
            orderSelectionState = uiState.orderSelectionState
            quantityDialogState = null
            stageCompletionDialogState = null
        }
        OrderSyncBridge.registerRemoteOrderImportedListener(remoteOrderImportedListener)
        OrderSyncBridge.registerMasterDataImportedListener(masterDataImportedListener)
        startPeriodicRefresh()
        // Cancels a settings load from an earlier resume so two loads never both write settings.
        settingsLoadJob?.cancel()
        settingsLoadJob = lifecycleScope.launchIsolated {
            // Heavy work waits for the first frame; post-login warmup then continues before
            // settings are read on IO.
            awaitActivityFirstFrame()
            CoreCacheWarmupCoordinator.continuePostLoginWorkAfterDestinationFirstFrame()
            val settings = withContext(Dispatchers.IO) {
                loadKdsSettings()
            }
            timeoutSettings = settings.first
            stationSettings = settings.second
            // 本机叫号偏好读取失败时按关闭处理。
            pickupManualEnabled = try {
                PickupLocalSettings.loadKds(this@KdsActivity).manualEnabled
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                CoreLogger.e(
                    "KdsPickup",
                    "本机叫号偏好读取失败 shop=${ShopDataScope.captureTokenOrNull()}",
                    error,
                )
                false
            }
            stationDisplayName = resolveCurrentStationDisplayName()
            workResponsibilities = settings.second.workResponsibilities
            // Must be set before refreshKdsData below, which returns immediately while this flag
            // is false.
            settingsReady = true
            // The list always ends with COMPLETED, so first() has an element. With
            // responsibilities {COOKING} it is [WAIT_COOKING, COMPLETED], and a cached
            // WAIT_GARNISH moves to WAIT_COOKING.
            val availableStages = availableStageTabs(workResponsibilities)
            if (selectedStage !in availableStages) {
                selectedStage = availableStages.first()
            }
            // Drops a pending debounced refresh, since an immediate refresh follows.
            pendingRefreshJob?.cancel()
            refreshKdsData(source = "on_resume")
        }
    }

    /**
     * Bumping both versions makes in-flight loads and builds drop their results when they finish,
     * even if their coroutines are not cancelled first.
     */
    override fun onPause() {
        settingsReady = false
        refreshRequestVersion += 1
        // 离开页面立即作废所有旧异步结果。
        uiBuildVersion += 1
        pendingRefreshJob?.cancel()
        pendingUiBuildJob?.cancel()
        settingsLoadJob?.cancel()
        periodicRefreshJob?.cancel()
        periodicRefreshJob = null
        displayWindowRefresh.cancel()
        showReminderDialog = false
        OrderSyncBridge.unregisterRemoteOrderImportedListener(remoteOrderImportedListener)
        OrderSyncBridge.unregisterMasterDataImportedListener(masterDataImportedListener)
        // The superclass is notified only after every job and listener has been shut down.
        super.onPause()
    }

    /**
     * The loop sleeps first, so the first periodic refresh runs 30 seconds after resume. It ends
     * only when the job is cancelled in onPause or the lifecycle scope ends.
     */
    private fun startPeriodicRefresh() {
        periodicRefreshJob?.cancel()
        periodicRefreshJob = lifecycleScope.launchIsolated {
            while (true) {
                delay(PERIODIC_REFRESH_INTERVAL_MILLIS)
                refreshKdsData(source = "periodic")
            }
        }
    }

    /**
     * KdsScreen takes its callbacks by position, so this argument order must match its parameter
     * list. Each tab or filter change clears selection and dialogs before rebuilding, because old
     * selections may refer to cards the new view no longer shows.
     */
    @Composable
    override fun ScreenContent() {
        // The pending notice host is told it is active only once both settings and content are
        // ready.
        KdsPendingNoticeHost(
            ShopDataScope.captureTokenOrNull(),
            stationSettings,
            settingsReady && uiState.contentReady,
        )
        KdsScreen(
            uiState,
            pickupManualEnabled,
            { nextStage ->
                selectedQuickFilter = KdsQuickFilterSelectionPolicy.onStageChanged(
                    nextStage,
                    selectedQuickFilter,
                )
                selectedStage = nextStage
                clearOrderActionState()
                rebuildUiState()
            },
            { filterType ->
                selectedQuickFilter = filterType
                clearOrderActionState()
                rebuildUiState()
            },
            { nextView ->
                selectedView = nextView
                clearOrderActionState()
                rebuildUiState()
            },
            { filterType ->
                selectedServiceFilter = filterType
                clearOrderActionState()
                rebuildUiState()
            },
            showReminderDialog,
            { toggleReminderDialog() },
            { showReminderDialog = false },
            { toggleSearch() },
            { updateSearchDraft(it) },
            { submitSearch() },
            { dismissSearch() },
            { clearSearch() },
            {
                // A boolean extra sent with the route to the settings screen.
                val settingBundle = Bundle().apply {
                    putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
                }
                JumpCenter.jump(
                    this@KdsActivity,
                    RouterConfig.settingActivityUri(),
                    settingBundle,
                )
            },
            { orderCard -> toggleOrderMultiSelect(orderCard) },
            { orderCard, orderItem ->
                handleOrderItemClick(orderCard, orderItem)
            },
            { orderCard ->
                handleOrderCardActionClick(orderCard)
            },
            { selectedTile -> selectMergedDish(selectedTile) },
            { detailPanel ->
                handleMergedDishActionClick(detailPanel)
            },
            { quantity ->
                updateQuantityDialogQuantity(quantity)
            },
            {
                // Closing the quantity dialog re-reconciles so uiState no longer shows it.
                quantityDialogState = null
                applyOrderActionState()
            },
            { actionType ->
                confirmQuantityDialog(actionType)
            },
            {
                stageCompletionDialogState = null
                applyOrderActionState()
            },
            {
                confirmStageCompletionDialog()
            },
        )
    }

    internal fun toggleReminderDialog() {
        showReminderDialog = !showReminderDialog
    }

    /**
     * Only opens or dismisses the input; content is not rebuilt.
     */
    internal fun toggleSearch() {
        val nextState = if (searchState.inputVisible) {
            searchState.dismiss()
        } else {
            searchState.open()
        }
        applySearchState(nextState, rebuildContent = false)
    }

    /**
     * An unchanged draft returns early, which avoids writing an identical state into uiState.
     */
    internal fun updateSearchDraft(query: String) {
        // 页面状态入口再截断一次查询长度。
        val nextDraft = query.take(KDS_SEARCH_QUERY_MAX_LENGTH)
        if (nextDraft == searchState.draftQuery) return
        applySearchState(searchState.updateDraft(nextDraft), rebuildContent = false)
    }

    internal fun submitSearch() {
        applySearchState(searchState.submit(), rebuildContent = true)
    }

    internal fun dismissSearch() {
        applySearchState(searchState.dismiss(), rebuildContent = false)
    }

    internal fun clearSearch() {
        applySearchState(searchState.clear(), rebuildContent = true)
    }

    /**
     * appliedChanged is computed before searchState is overwritten. Submitting "fish" while "fish"
     * is already applied gives false, so only the search display state changes. Action state is
     * cleared before the copy so that the copy picks up the cleared selection.
     */
    private fun applySearchState(nextState: KdsSearchUiState, rebuildContent: Boolean) {
        val appliedChanged = nextState.appliedQuery != searchState.appliedQuery
        searchState = nextState
        if (rebuildContent && appliedChanged) clearOrderActionState()
        uiState = uiState.copy(
            searchState = nextState,
            orderSelectionState = orderSelectionState,
            quantityDialogState = quantityDialogState,
            stageCompletionDialogState = stageCompletionDialogState,
        )
        if (rebuildContent && appliedChanged) {
            // 已生效查询没有变化时只更新搜索展示态，不重建内容。
            rebuildUiState()
        }
    }

    /**
     * Each call cancels the previous pending one, so a burst of import events produces one refresh
     * 120 ms after the last event.
     */
    internal fun scheduleRefreshKdsData(source: String) {
        CoreLogger.perf(TAG_REFRESH_TRACE, "kds_refresh schedule source=$source debounce=120ms")
        pendingRefreshJob?.cancel()
        pendingRefreshJob = lifecycleScope.launchIsolated {
            delay(120L)
            refreshKdsData(source = source)
        }
    }

    /**
     * Not kept in a job, so several refreshes can run at once; the version check keeps only the
     * result of the one started last.
     */
    private fun refreshKdsData(source: String = "manual") {
        if (!settingsReady) {
            return
        }
        lifecycleScope.launchIsolated {
            // Shop, revision, version, stage and view are captured before any suspension, so later
            // checks compare against the values this load started with.
            val shopScope = ShopDataScope.requireCurrentShopId()
            val runtimeRevision = KdsRuntimeRevision.current()
            refreshRequestVersion += 1
            val currentRequestVersion = refreshRequestVersion
            val startedAt = SystemClock.elapsedRealtime()
            val stage = selectedStage
            val view = selectedView
            CoreLogger.perf(
                TAG_REFRESH_TRACE,
                "kds_refresh start source=$source version=$currentRequestVersion stage=$stage view=$view",
            )
            // Lower bound for loaded orders: the current time minus the station display range.
            // With a range of 7_200_000 ms the cutoff is now - 7_200_000.
            val lowerStartMillis = Date().time - stationSettings.displayRangeMillis()
            val snapshot = try {
                withContext(Dispatchers.IO) {
                    loadKdsSourceSnapshot(
                        cutoffMillis = lowerStartMillis,
                        requestShopId = shopScope,
                    )
                }
            } catch (cancelled: CancellationException) {
                // 页面/账号切换取消刷新只是旧任务退出，不应写入当前 UI 的错误状态。
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "KDS数据刷新失败", throwable)
                // An error is shown only if this load is still the latest and the shop has not
                // changed; otherwise the failure is just logged.
                if (currentRequestVersion != refreshRequestVersion || !ShopDataScope.contains(shopScope)) {
                    return@launchIsolated
                }
                // contentReady is set to true with the message so the screen leaves its loading
                // state and shows the error instead.
                uiState = uiState.copy(
                    contentReady = true,
                    loadErrorMessage = requestFailureTextOrNull(throwable)?.resolve(this@KdsActivity)
                        ?: getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_data),
                )
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "kds_refresh finish source=$source version=$currentRequestVersion result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                return@launchIsolated
            }
            if (currentRequestVersion != refreshRequestVersion) {
                CoreLogger.perf(
                    TAG_REFRESH_TRACE,
                    "kds_refresh discard source=$source version=$currentRequestVersion latest=$refreshRequestVersion cost=${SystemClock.elapsedRealtime() - startedAt}ms",
                )
                return@launchIsolated
            }
            if (!ShopDataScope.contains(shopScope)) {
                CoreLogger.i(
                    TAG_REFRESH_TRACE,
                    "kds_refresh discard source=$source version=$currentRequestVersion reason=shop_changed",
                )
                return@launchIsolated
            }
            // The revision moved during the load, so the snapshot may be stale; a debounced reload
            // is scheduled instead of writing it.
            if (runtimeRevision != KdsRuntimeRevision.current()) {
                scheduleRefreshKdsData(source = "revision_changed")
                return@launchIsolated
            }
            // All three source fields are written together before the rebuild reads them.
            sourceRevision = runtimeRevision
            sourceSnapshot = snapshot
            sourceSnapshotShopId = shopScope
            rebuildUiState()
            CoreLogger.perf(
                TAG_REFRESH_TRACE,
                "kds_refresh finish source=$source version=$currentRequestVersion orders=${snapshot.orders.size} " +
                    "goods=${snapshot.goodsItems.size} packages=${snapshot.packageItems.size} " +
                    "cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        }
    }

    /**
     * Every input is captured on the calling thread before launching, so the async build works on
     * one consistent set of values even if state changes during it. Cancelling the previous build
     * job leaves only the newest build running.
     */
    private fun rebuildUiState() {
        val requestVersion = ++uiBuildVersion
        val snapshot = sourceSnapshot
        val stage = selectedStage
        val view = selectedView
        val serviceFilter = selectedServiceFilter
        val quickFilter = selectedQuickFilter
        val search = searchState
        val timeout = timeoutSettings
        val station = stationSettings
        val localStationName = stationDisplayName
        val responsibilities = workResponsibilities
        val mergedGroupKey = selectedMergedDishGroupKey
        val shopScope = sourceSnapshotShopId
        val runtimeRevision = sourceRevision
        pendingUiBuildJob?.cancel()
        pendingUiBuildJob = lifecycleScope.launchIsolated {
            rebuildUiStateAsync(
                buildVersion = requestVersion,
                snapshotShopId = shopScope,
                snapshotRevision = runtimeRevision,
                snapshot = snapshot,
                serviceFilter = serviceFilter,
                stage = stage,
                view = view,
                quickFilter = quickFilter,
                searchState = search,
                timeoutSettings = timeout,
                stationSettings = station,
                workResponsibilities = responsibilities,
                stationDisplayName = localStationName,
                mergedDishGroupKey = mergedGroupKey,
            )
        }
    }

    /**
     * The reconciled result becomes uiState, and the three local action states are copied back
     * from it, so local fields hold only what the policy kept.
     */
    private fun applyOrderActionState() {
        val reconciledState = KdsOrderActionStatePolicy.reconcile(
            uiState,
            orderSelectionState,
            quantityDialogState,
            stageCompletionDialogState,
            dishActionRunning,
            stationSettings,
        )
        orderSelectionState = reconciledState.orderSelectionState
        quantityDialogState = reconciledState.quantityDialogState
        stageCompletionDialogState = reconciledState.stageCompletionDialogState
        uiState = reconciledState
    }

    /**
     * Returns false until settings and content are ready. When the batch has left the display
     * window, action state is reconciled and the UI rebuilt, so the stale card and its dialogs go
     * away before false is returned.
     */
    private fun canStartOrderAction(batchCreatedAtMillis: Long?): Boolean {
        if (!settingsReady || !uiState.contentReady) return false
        val displayableAtMillis = System.currentTimeMillis() - stationSettings.displayRangeMillis()
        val displayable = KdsOrderTimeWindow.includes(
            batchCreatedAtMillis,
            displayableAtMillis,
        )
        if (!displayable) {
            // 已超出显示窗口：收起失效的本地交互并重建界面。
            applyOrderActionState()
            rebuildUiState()
        }
        return displayable
    }

    /**
     * applyOrderActionState passes the new flag into reconcile, so uiState picks it up.
     */
    private fun beginDishAction() {
        dishActionRunning = true
        applyOrderActionState()
    }

    private fun finishDishAction() {
        dishActionRunning = false
        applyOrderActionState()
    }

    /**
     * Text resolved from the failure is used first. Otherwise an OrderMutationRejectedException
     * whose error code contains "TIMEOUT" shows the timeout string, and everything else, including
     * a null throwable, shows the generic failure string.
     */
    internal fun showDishActionFailure(throwable: Throwable? = null) {
        val timeoutRejected = throwable is OrderMutationRejectedException &&
            throwable.errorCode.contains("TIMEOUT")
        val message = throwable?.let(::requestFailureTextOrNull)?.resolve(this)
            ?: getString(
                when {
                    timeoutRejected -> com.selvero.xyxpos.corebase.R.string.core_base_request_timeout
                    else -> com.selvero.xyxpos.corebase.R.string.core_base_request_failed
                },
            )
        CoreProminentNoticeManager.showError(message)
    }

    /**
     * Tapping the active card leaves multi-select; tapping another card starts multi-select on it
     * with nothing selected. Both close the dialogs.
     */
    internal fun toggleOrderMultiSelect(orderCard: KdsOrderCardUiState) {
        if (dishActionRunning || !canStartOrderAction(orderCard.batchCreatedAtMillis)) return
        orderSelectionState = if (orderSelectionState.activeCardKey == orderCard.cardKey) {
            KdsOrderSelectionUiState()
        } else {
            KdsOrderSelectionUiState(activeCardKey = orderCard.cardKey)
        }
        quantityDialogState = null
        stageCompletionDialogState = null
        applyOrderActionState()
    }

    /**
     * Items without an id are ignored. On the card in multi-select the item is toggled if it can
     * advance; on any other card the policy may open the quantity dialog, and a null dialog state
     * leaves everything unchanged.
     */
    internal fun handleOrderItemClick(
        orderCard: KdsOrderCardUiState,
        orderItem: KdsOrderItemUiState,
    ) {
        if (dishActionRunning || !canStartOrderAction(orderCard.batchCreatedAtMillis)) return
        val itemId = orderItem.itemId ?: return
        if (orderSelectionState.activeCardKey == orderCard.cardKey) {
            if (!orderItem.canAdvanceIn(orderCard)) return
            val selectedItemIds = orderSelectionState.selectedItemIds.toMutableSet()
            // add returns false when the id is already present, so the id is removed instead,
            // which toggles it.
            if (!selectedItemIds.add(itemId)) {
                selectedItemIds.remove(itemId)
            }
            orderSelectionState = orderSelectionState.copy(selectedItemIds = selectedItemIds)
            applyOrderActionState()
            return
        }
        quantityDialogState = KdsOrderItemActionPolicy.dialogState(
            orderItem,
            orderCard,
            orderItem.name.resolve(this),
        ) ?: return
        applyOrderActionState()
    }

    /**
     * Rollback skips the selection and goes straight to performOrderCardRollback with no quantity,
     * which rolls back every item at the source stage.
     */
    internal fun handleOrderCardActionClick(orderCard: KdsOrderCardUiState) {
        if (
            !orderCard.canPerformStageAction
            || dishActionRunning
            || !canStartOrderAction(orderCard.batchCreatedAtMillis)
        ) {
            return
        }
        if (orderCard.actionType == KdsCardActionType.ROLLBACK) {
            // 整单撤销不是推进选择菜品，不读取多选状态，也不创建推进确认门禁。
            performOrderCardRollback(orderCard = orderCard)
            return
        }
        // Explicit selections count only when this card is the one in multi-select; otherwise
        // every item that can advance is targeted.
        val selectedItemIds = if (orderSelectionState.activeCardKey == orderCard.cardKey) {
            orderSelectionState.selectedItemIds
        } else {
            emptySet()
        }
        val selectedItemIdsInCard = if (selectedItemIds.isNotEmpty()) {
            selectedItemIds.toList()
        } else {
            orderCard.items
                .asSequence()
                .filter { orderItem -> orderItem.canAdvanceIn(orderCard) }
                .mapNotNull { orderItem -> orderItem.itemId }
                .toList()
        }
        if (selectedItemIdsInCard.isEmpty()) return
        // The policy sees the number of explicitly selected ids, not the target count: with
        // nothing selected it gets 0 even though all advanceable items are targeted.
        if (KdsWholeOrderConfirmationPolicy.requiresConfirmation(
                orderCard.stage,
                selectedItemIds.size,
            )
        ) {
            stageCompletionDialogState = KdsStageCompletionDialogUiState(cardKey = orderCard.cardKey)
            applyOrderActionState()
            return
        }
        performOrderCardAction(orderCard, selectedItemIdsInCard)
    }

    /**
     * Blank keys, reselecting the current key and keys with no panel in uiState are ignored. Tile
     * selection and the panel are updated in place without a rebuild.
     */
    internal fun selectMergedDish(selectedTile: KdsMergedDishTileUiState) {
        val selectedKey = selectedTile.groupKey
            .takeIf { it.isNotBlank() }
            ?: return
        if (selectedMergedDishGroupKey == selectedKey) return
        val selectedPanel = uiState.mergedDetailPanels.firstOrNull { panel ->
            panel.groupKey == selectedKey
        } ?: return
        selectedMergedDishGroupKey = selectedKey
        uiState = uiState.copy(
            mergedTiles = uiState.mergedTiles.map { tile ->
                tile.copy(selected = tile.groupKey == selectedKey)
            },
            mergedDetailPanel = selectedPanel,
        )
        // Writing the cache lets a later screen start restore the chosen tile and panel.
        KdsRuntimeCache.update(
            sourceSnapshot,
            uiState,
            selectedServiceFilter,
            sourceRevision,
            sourceSnapshotShopId,
        )
    }

    /**
     * Cards whose batch has left the display window are filtered out; if any were dropped the UI
     * is rebuilt, and the action continues with the remaining cards only.
     */
    internal fun handleMergedDishActionClick(detailPanel: KdsMergedDishDetailPanelUiState) {
        if (dishActionRunning || detailPanel.cards.isEmpty()) return
        if (!settingsReady || !uiState.contentReady) return
        val displayableAtMillis = System.currentTimeMillis() - stationSettings.displayRangeMillis()
        val displayableCards = detailPanel.cards.filter { card ->
            KdsOrderTimeWindow.includes(card.batchCreatedAtMillis, displayableAtMillis)
        }
        if (displayableCards.size != detailPanel.cards.size) {
            rebuildUiState()
        }
        if (displayableCards.isEmpty()) return
        // 捕获当前营业账号凭证与本次操作标识，供提交后的打印使用。
        val shopScope = ShopDataScope.captureToken()
        // One random operation id covers every card in this batch.
        val groupKey = UUID.randomUUID().toString()
        beginDishAction()
        lifecycleScope.launchIsolated {
            val completedCards = try {
                withContext(Dispatchers.IO) {
                    collectMergedDishActionResults(
                        currentCards = displayableCards,
                        activity = this@KdsActivity,
                        panel = detailPanel,
                        operationId = groupKey,
                    )
                }
            } catch (cancelled: CancellationException) {
                finishDishAction()
                refreshKdsData()
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "KDS合并菜品批量操作失败", throwable)
                showDishActionFailure(throwable)
                // A failure yields an empty list: nothing prints, but the action still finishes
                // and data refreshes.
                emptyList()
            }
            finishDishAction()
            refreshKdsData()
            // Printing happens after the flag is cleared and the refresh started, one print call
            // per completed card.
            completedCards.forEach { completed ->
                KdsCompletionPrintHandler.merged(
                    this@KdsActivity,
                    detailPanel,
                    completed.card,
                    completed.operation,
                    shopScope,
                )
            }
        }
    }

    /**
     * selectedQuantity is null for a whole-card rollback from the card button and holds the
     * dialog's chosen quantity when started from the quantity dialog.
     */
    private fun performOrderCardRollback(
        orderCard: KdsOrderCardUiState,
        selectedQuantity: Int? = null,
    ) {
        if (dishActionRunning || !canStartOrderAction(orderCard.batchCreatedAtMillis)) return
        val rollbackSourceStage = orderCard.rollbackSourceStage ?: return
        val sourceProcess = rollbackSourceStage.toOrderGoodsKdsProcess()
        // 已没有上一工序时不执行撤销。
        if (sourceProcess == orderRepository.resolvePreviousKdsProcess(sourceProcess)) return
        // Only items with an id that sit at the rollback source stage are rolled back.
        val targetItems = orderCard.items.filter { item ->
            item.itemId != null && item.stage == rollbackSourceStage
        }
        val orderId = orderCard.orderId ?: return
        if (targetItems.isEmpty() || dishActionRunning) return
        val operationId = UUID.randomUUID().toString()
        beginDishAction()
        lifecycleScope.launchIsolated {
            try {
                withContext(Dispatchers.IO) {
                    rollbackOrderCardItems(
                        targetItems = targetItems,
                        selectedQuantity = selectedQuantity,
                        sourceProcess = sourceProcess,
                        operationId = operationId,
                        orderId = orderId,
                    )
                }
            } catch (cancelled: CancellationException) {
                // Same cleanup as the normal path below, done before rethrowing so cancellation
                // does not leave the action flag set.
                finishDishAction()
                clearOrderActionState()
                refreshKdsData()
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "KDS整单撤销失败 orderId=$orderId", throwable)
                showDishActionFailure(throwable)
            }
            finishDishAction()
            clearOrderActionState()
            refreshKdsData()
        }
    }

    /**
     * The dialog closes first. The card is then looked up again by key in the current uiState,
     * since a refresh may have changed or removed it while the dialog was open.
     */
    internal fun confirmStageCompletionDialog() {
        val pendingDialog = stageCompletionDialogState ?: return
        stageCompletionDialogState = null
        applyOrderActionState()
        val latestCard = uiState.orderCards.firstOrNull { card ->
            card.cardKey == pendingDialog.cardKey
        } ?: return
        // 二次确认后按最新卡片重新收集可推进菜品。
        val selectedItemIdsInCard = latestCard.items
            .filter { item -> item.canAdvanceIn(latestCard) }
            .mapNotNull { item -> item.itemId }
            .takeIf { it.isNotEmpty() }
            ?: return
        performOrderCardAction(latestCard, selectedItemIdsInCard)
    }

    /**
     * The guard is checked again because this also runs after the confirmation dialog, when the
     * card or window may have changed.
     */
    private fun performOrderCardAction(orderCard: KdsOrderCardUiState, targetItemIds: List<Long>) {
        if (
            !orderCard.canPerformStageAction
            || dishActionRunning
            || !canStartOrderAction(orderCard.batchCreatedAtMillis)
        ) {
            return
        }
        val orderId = orderCard.orderId ?: return
        // 捕获当前营业账号凭证，供推进完成后的打印使用。
        val shopScope = ShopDataScope.captureToken()
        val operationId = UUID.randomUUID().toString()
        beginDishAction()
        lifecycleScope.launchIsolated {
            val operations = try {
                withContext(Dispatchers.IO) {
                    performOrderCardOperations(
                        targetItemIds = targetItemIds,
                        card = orderCard,
                        operationId = operationId,
                        orderId = orderId,
                    )
                }
            } catch (cancelled: CancellationException) {
                finishDishAction()
                clearOrderActionState()
                refreshKdsData()
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "KDS批量推进失败 orderId=$orderId", throwable)
                showDishActionFailure(throwable)
                emptyList()
            }
            finishDishAction()
            clearOrderActionState()
            refreshKdsData()
            // An empty list, from failure or from no work done, skips printing.
            if (operations.isNotEmpty()) {
                KdsCompletionPrintHandler.order(
                    this@KdsActivity,
                    orderCard,
                    operations,
                    shopScope,
                )
            }
        }
    }

    /**
     * Quantity is clamped to 1..maxQuantity: with a max of 3, a request of 5 becomes 3 and a
     * request of 0 becomes 1.
     */
    internal fun updateQuantityDialogQuantity(quantity: Int) {
        val dialog = quantityDialogState ?: return
        if (dishActionRunning || !canStartOrderAction(dialog.batchCreatedAtMillis)) return
        if (dialog.availableActions.isEmpty()) return
        quantityDialogState = dialog.copy(selectedQuantity = quantity.coerceIn(1, dialog.maxQuantity))
        applyOrderActionState()
    }

    /**
     * The action must be one the dialog offers. Rollback is handed to performOrderCardRollback
     * with the selected quantity; any other action runs the single-item advance here.
     */
    internal fun confirmQuantityDialog(actionType: KdsCardActionType) {
        val dialog = quantityDialogState ?: return
        if (dishActionRunning || !canStartOrderAction(dialog.batchCreatedAtMillis)) return
        if (actionType !in dialog.availableActions) return
        if (actionType == KdsCardActionType.ROLLBACK) {
            val orderCard = KdsOrderItemActionPolicy.rollbackCard(dialog, uiState.orderCards)
            // A null card means the original order has left the snapshot since the dialog opened;
            // only the stale dialog is closed.
            if (orderCard == null) {
                // 弹窗创建后原单可能被撤出快照；此时只关闭过期弹窗。
                quantityDialogState = null
                applyOrderActionState()
                return
            }
            // The submitting action is recorded on the dialog; performOrderCardRollback clears the
            // dialog through clearOrderActionState when it finishes.
            quantityDialogState = dialog.copy(submittingAction = actionType)
            performOrderCardRollback(orderCard, dialog.selectedQuantity)
            return
        }
        // The submitting action is recorded before the work starts, and the dialog stays open
        // until the advance finishes.
        quantityDialogState = dialog.copy(submittingAction = actionType)
        // 捕获当前营业账号凭证，供推进完成后的打印使用。
        val shopScope = ShopDataScope.captureToken()
        beginDishAction()
        lifecycleScope.launchIsolated {
            val result = try {
                withContext(Dispatchers.IO) {
                    confirmQuantityDialogResult(dialog)
                }
            } catch (cancelled: CancellationException) {
                finishDishAction()
                quantityDialogState = null
                applyOrderActionState()
                refreshKdsData()
                throw cancelled
            } catch (throwable: Throwable) {
                CoreLogger.e(TAG, "KDS单品推进失败 orderId=${dialog.orderId} itemId=${dialog.itemId}", throwable)
                showDishActionFailure(throwable)
                // A failure becomes an unsuccessful result, so the cleanup below still runs and
                // nothing is printed.
                KdsDishAdvanceResult(success = false)
            }
            finishDishAction()
            quantityDialogState = null
            applyOrderActionState()
            refreshKdsData()
            // Only a successful advance prints a single-item ticket, using the dialog captured
            // before the work began.
            if (result?.success == true) {
                KdsCompletionPrintHandler.single(
                    this@KdsActivity,
                    dialog,
                    shopScope,
                )
            }
        }
    }

    /**
     * Resets multi-select and both dialogs, then reconciles so uiState reflects the cleared state.
     */
    private fun clearOrderActionState() {
        orderSelectionState = KdsOrderSelectionUiState()
        quantityDialogState = null
        stageCompletionDialogState = null
        applyOrderActionState()
    }

    /**
     * Delegates to KdsDishAdvancePolicy so selection, card actions and confirmation all share one
     * advance rule.
     */
    internal fun KdsOrderItemUiState.canAdvanceIn(orderCard: KdsOrderCardUiState): Boolean {
        return KdsDishAdvancePolicy.canAdvance(this, orderCard)
    }

    /**
     * Tabs follow a fixed order: garnish, cooking, pass, then COMPLETED, which is always present.
     * An empty responsibility set gives [COMPLETED].
     */
    private fun availableStageTabs(
        responsibilities: Set<KdsWorkResponsibility>,
    ): List<KdsStageTabType> {
        return listOf(
            KdsWorkResponsibility.GARNISH.takeIf { it in responsibilities }?.let {
                KdsStageTabType.WAIT_GARNISH
            },
            KdsWorkResponsibility.COOKING.takeIf { it in responsibilities }?.let {
                KdsStageTabType.WAIT_COOKING
            },
            KdsWorkResponsibility.PASS.takeIf { it in responsibilities }?.let {
                KdsStageTabType.WAIT_PASS
            },
        ).filterNotNull() + KdsStageTabType.COMPLETED
    }

    /**
     * The when is exhaustive, so adding a stage tab type fails compilation until a process is
     * mapped for it.
     */
    internal fun KdsStageTabType.toOrderGoodsKdsProcess(): OrderGoodsKdsProcess {
        return when (this) {
            KdsStageTabType.WAIT_GARNISH -> OrderGoodsKdsProcess.WAIT_GARNISH
            KdsStageTabType.WAIT_COOKING -> OrderGoodsKdsProcess.WAIT_COOKING
            KdsStageTabType.WAIT_PASS -> OrderGoodsKdsProcess.WAIT_PASS
            KdsStageTabType.COMPLETED -> OrderGoodsKdsProcess.COMPLETED
        }
    }

    /**
     * Reads the local device info JSON and returns its trimmed "name" field; a missing name or any
     * parse failure gives an empty string, while cancellation is rethrown.
     */
    private fun resolveCurrentStationDisplayName(): String {
        return try {
            JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
                ?.getString("name")
                .orEmpty()
                .trim()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            ""
        }
    }

}
