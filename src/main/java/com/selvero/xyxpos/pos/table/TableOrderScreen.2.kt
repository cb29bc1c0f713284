package com.selvero.xyxpos.pos.table

import android.os.SystemClock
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.widght.rememberAutoRefreshCurrentTimeState
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.createOpenDeskRemarkTags
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Last display built for the default selection, reused when the page is entered again.
private var lastDefaultTableDisplay: TableOrderDisplay? = null

@Composable
private fun TableOrderPage(
    result: DeskQueryResult,
    loadRuntimeData: Boolean,
    query: String,
    bindingGeneration: Long
) {
    val context = LocalContext.current
    val openPermission = rememberAuthorizedOperation("pos_tableOrder_openDesk", ShopDataScope.currentShopIdOrNull())
    val checkoutPermission = rememberAuthorizedOperation("pos_tableOrder_completeOrder", ShopDataScope.currentShopIdOrNull())
    // elapsedRealtime is monotonic, so the cost values logged below are not affected by wall-clock
    // changes.
    val pageCreatedAtElapsed = remember { SystemClock.elapsedRealtime() }
    // Starts true when no runtime data is loaded, so PageContentPriority is not held back waiting
    // for a draw.
    var initialContentDrawn by remember { mutableStateOf(!loadRuntimeData) }
    PageContentPriority(initialContentDrawn)
    val lifecycleOwner = LocalLifecycleOwner.current
    val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Captured once so every probe load compares against the revision seen when the page was
    // created.
    val initialOrderRevisionForProbe = remember { OrderSyncBridge.currentOrderRevision() }
    val pageScope = rememberCoroutineScope()
    var runtimeReloadTrigger by remember { mutableIntStateOf(0) }
    var areaSettingsReloadTrigger by remember { mutableIntStateOf(0) }
    // Keyed on lifecycleOwner so a new owner starts again without an automatic reload on its first
    // resume.
    var automaticReloadAfterFirstPage by remember(lifecycleOwner) { mutableStateOf(false) }
    val pageResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    var openDeskDialogState by remember { mutableStateOf<OpenDeskDialogUiState?>(null) }
    var pendingOpenDeskRecord by remember { mutableStateOf<DeskInfoEntity?>(null) }
    var openingOrderPage by remember { mutableStateOf(false) }
    // Starts ready when there is no runtime data to wait for, the desk cache is ready, or the
    // passed result already holds desks. This avoids a loading state when content is already at
    // hand.
    var deskContentReady by remember(loadRuntimeData, result) {
        mutableStateOf(!loadRuntimeData || DeskInfoUtil.isCacheReady() || hasDeskData(result))
    }
    var deskLoadErrorMessage by remember(loadRuntimeData, result) { mutableStateOf<String?>(null) }
    // Prefer the cached desk data while the runtime data is still loading.
    val initialDeskQueryResult = remember(result, loadRuntimeData) {
        if (!loadRuntimeData || hasDeskData(result)) {
            result
        } else {
            // Falls back to the cached desk result so the page can draw before the runtime query
            // returns.
            DeskInfoUtil.peekDeskQueryResult() ?: result
        }
    }
    val initialAreaSettings = remember(loadRuntimeData) {
        if (loadRuntimeData) {
            TableDisplayAreaSettingsStore.peek()
        } else {
            TableDisplayAreaSettings()
        }
    }
    CoreLaunchedEffect(loadRuntimeData) {
        if (loadRuntimeData) {
            // Let the first frame go out before warming up the LAN state.
            withFrameNanos { }
            CoreCacheWarmupCoordinator.prefetchLatestLanOperationalState()
        }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    pageResumed.value = true
                    // The first ON_RESUME only arms the flag, because the initial load already
                    // runs through produceState. Later resumes bump both triggers to reload,
                    // unless the order page is being opened.
                    if (loadRuntimeData && automaticReloadAfterFirstPage && !openingOrderPage) {
                        runtimeReloadTrigger += 1
                        areaSettingsReloadTrigger += 1
                    }
                    automaticReloadAfterFirstPage = true
                }
                Lifecycle.Event.ON_PAUSE -> pageResumed.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Null when no runtime data is loaded, so the observer gets no listener. remember keeps one
    // lambda instance across recompositions.
    val onMasterDataChanged: (() -> Unit)? = if (loadRuntimeData) {
        remember<() -> Unit> {
            {
                runtimeReloadTrigger += 1
                areaSettingsReloadTrigger += 1
                CoreLogger.perf(
                    "RefreshTrace",
                    "table_order_trigger source=master_data runtimeVersion=$runtimeReloadTrigger " +
                        "areaVersion=$areaSettingsReloadTrigger"
                )
            }
        }
    } else {
        null
    }
    val onRemoteOrderChanged: ((Long) -> Unit)? = if (loadRuntimeData) {
        // The revision argument is ignored; bumping the trigger is enough to restart the desk and
        // auto-clear loads.
        remember<(Long) -> Unit> {
            { _ ->
                runtimeReloadTrigger += 1
                CoreLogger.perf(
                    "RefreshTrace",
                    "table_order_trigger source=remote_order runtimeVersion=$runtimeReloadTrigger"
                )
            }
        }
    } else {
        null
    }
    val onDeskStatusChanged: (() -> Unit)? = if (loadRuntimeData) {
        remember<() -> Unit> {
            {
                runtimeReloadTrigger += 1
                CoreLogger.perf(
                    "RefreshTrace",
                    "table_order_trigger source=desk_status runtimeVersion=$runtimeReloadTrigger"
                )
            }
        }
    } else {
        null
    }
    LifecycleAwareOrderSyncObserver(
        "TableOrder",
        500L,
        onRemoteOrderChanged,
        null,
        onDeskStatusChanged,
        null,
        onMasterDataChanged
    )
    val deskQueryState = if (loadRuntimeData) {
        produceState(
            initialDeskQueryResult,
            runtimeReloadTrigger,
            orderRevision,
            pageResumed.value,
            openingOrderPage
        ) {
            // produceState restarts whenever a key changes. While paused or while the order page
            // is opening, it returns at once and keeps the previous value. The resume flips
            // pageResumed, which restarts it and loads fresh data.
            if (!pageResumed.value || openingOrderPage) {
                return@produceState
            }
            val probeStart = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "table_order_desk_query start trigger=$runtimeReloadTrigger orderRevision=$orderRevision"
            )
            val loadResult = try {
                Result.success(
                    withContext(Dispatchers.IO) {
                        loadDeskQueryResult(
                            initialOrderRevision = initialOrderRevisionForProbe,
                            runtimeReloadTrigger = runtimeReloadTrigger,
                            orderRevision = orderRevision
                        )
                    }
                )
            } catch (error: Throwable) {
                // Rethrown so a load cancelled by a key change or by leaving the page stops the
                // coroutine, instead of being caught as a failure that would show a load error.
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            loadResult.fold(
                onSuccess = { loaded ->
                    value = loaded
                    deskContentReady = true
                    deskLoadErrorMessage = null
                    CoreLogger.perf(
                        "RefreshTrace",
                        "table_order_desk_query finish trigger=$runtimeReloadTrigger " +
                            "desks=${value.desks.size} areas=${value.areas.size} models=${value.models.size} " +
                            "cost=${SystemClock.elapsedRealtime() - probeStart}ms"
                    )
                },
                onFailure = { error ->
                    CoreLogger.e("TableOrder", "桌台基础数据刷新失败", error)
                    deskContentReady = true
                    deskLoadErrorMessage = error.requestFailureTextOrNull()?.resolve(context)
                        ?: context.getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_data)
                    CoreLogger.perf(
                        "RefreshTrace",
                        "table_order_desk_query finish trigger=$runtimeReloadTrigger result=error " +
                            "cost=${SystemClock.elapsedRealtime() - probeStart}ms"
                    )
                }
            )
        }
    } else {
        remember(result) { mutableStateOf(result) }
    }
    // Starts empty, so no auto-clear times show until the first load finishes.
    val autoClearExecuteAtByDeskId = if (loadRuntimeData) {
        produceState(
            emptyMap<Long, Long>(),
            runtimeReloadTrigger,
            orderRevision,
            pageResumed.value,
            openingOrderPage
        ) {
            if (!pageResumed.value || openingOrderPage) {
                return@produceState
            }
            value = AutoTableClearCoordinator.loadPendingExecuteAtByDeskRecordId(context)
        }
    } else {
        remember { mutableStateOf<Map<Long, Long>>(emptyMap()) }
    }
    val areaSettingsState = if (loadRuntimeData) {
        produceState<TableDisplayAreaSettings?>(
            initialAreaSettings,
            areaSettingsReloadTrigger,
            pageResumed.value,
            openingOrderPage,
            TableDisplayAreaSettingsStore.revision.collectAsStateWithLifecycle().value
        ) {
            if (!pageResumed.value || openingOrderPage) {
                return@produceState
            }
            val probeStart = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "table_order_area_settings start trigger=$areaSettingsReloadTrigger")
            value = withContext(Dispatchers.IO) {
                loadTableDisplayAreaSettings(context)
            }
            CoreLogger.perf(
                "RefreshTrace",
                "table_order_area_settings finish trigger=$areaSettingsReloadTrigger " +
                    "cost=${SystemClock.elapsedRealtime() - probeStart}ms"
            )
        }
    } else {
        remember { mutableStateOf<TableDisplayAreaSettings?>(TableDisplayAreaSettings()) }
    }
    val tableCardRefreshNowMs = rememberAutoRefreshCurrentTimeState()
    val tableCardGuestIcon = painterResource(R.drawable.table_card_guest_icon)
    val tableCardDurationIcon = painterResource(R.drawable.table_card_duration_icon)

    var selectedAreaId by remember { mutableStateOf(-1L) }
    var selectedDeskId by remember { mutableStateOf(-1L) }
    var statusFilter by remember { mutableStateOf(TableStatusFilter.ALL) }
    var isSearchExpanded by remember { mutableStateOf(false) }
    val openingOrderGuard = remember { AtomicBoolean(false) }
    var pendingCheckoutRecord by remember { mutableStateOf<DeskInfoEntity?>(null) }
    var pendingTableSelectionResolution by remember { mutableStateOf<TableSelectionResolution?>(null) }
    var closeOpenDeskAfterLogin by remember { mutableStateOf(false) }
    val checkoutGuard = remember { AtomicBoolean(false) }
    // Rebuild the remark tags of an open dialog when the shop notes change.
    CoreLaunchedEffect(shopNotes, openDeskDialogState?.tableId) {
        val dialog = openDeskDialogState ?: return@CoreLaunchedEffect
        // LinkedHashSet keeps the selected labels in their current order.
        val selectedLabels = dialog.remarkTags.filter { it.selected }.mapTo(LinkedHashSet()) { it.label }
        // Reset to the shop notes only when selection was activated but never edited and no custom
        // remark was typed.
        val resetToNotes = dialog.remarkSelectionActivated &&
            !dialog.remarkSelectionEdited &&
            dialog.customRemark.isBlank()
        val nextTags = createOpenDeskRemarkTags(shopNotes, selectedLabels, resetToNotes)
        // State is written only on a real change; the effect is not keyed on the dialog state, so
        // the write does not relaunch it.
        if (nextTags != dialog.remarkTags) {
            openDeskDialogState = dialog.copy(
                remarkTags = nextTags,
                remark = nextTags.filter { it.selected }.joinToString("、") { it.label }
            )
        }
    }
    val selectedAreaIdForDisplay = selectedAreaId
    val selectedDeskIdForDisplay = selectedDeskId
    val statusFilterForDisplay = statusFilter
    // Trimmed, so a query of only spaces selects the same as an empty one.
    val normalizedQuery = query.trim()
    val displayAreaSettings = areaSettingsState.value
    val presentationDeskSource = deskQueryState.value
    val shopId = ShopDataScope.currentShopIdOrNull()

    val selection = TableOrderSelection(
        selectedAreaIdForDisplay,
        selectedDeskIdForDisplay,
        statusFilterForDisplay,
        normalizedQuery
    )
    var display by remember {
        mutableStateOf(
            when {
                displayAreaSettings == null -> null
                !loadRuntimeData -> TableOrderPresentation(
                    source = presentationDeskSource,
                    areaSettings = displayAreaSettings,
                    bindingGeneration = bindingGeneration,
                    shopId = shopId
                ).select(selection)
                else -> lastDefaultTableDisplay?.takeIf {
                    // Reused only when built from the very same DeskQueryResult instance
                    // (identity, not equality) and with matching settings, binding, shop and
                    // selection. Anything else starts with no display until the effect below
                    // builds one.
                    it.presentation.source === presentationDeskSource &&
                        it.presentation.areaSettings == displayAreaSettings &&
                        it.presentation.bindingGeneration == bindingGeneration &&
                        it.presentation.shopId == shopId &&
                        it.selection == selection
                }
            }
        )
    }
    // Hides a display built under other area settings or another shop, so stale tables never show
    // after either changes.
    val visibleDisplay = display
        ?.takeIf { it.presentation.areaSettings == displayAreaSettings && it.presentation.shopId == shopId }
    CoreLaunchedEffect(
        presentationDeskSource,
        displayAreaSettings,
        shopId,
        selection,
        deskContentReady,
        pageResumed.value
    ) {
        // Reads as settings missing, or desks not ready, or (runtime page and not resumed).
        if (displayAreaSettings == null || !deskContentReady || loadRuntimeData && !pageResumed.value) {
            return@CoreLaunchedEffect
        }
        // The current presentation can be reused while it was built from the same desk data.
        val reusablePresentation = visibleDisplay?.presentation?.takeIf { it.source === deskQueryState.value }
        if (reusablePresentation != null && visibleDisplay?.selection == selection) {
            return@CoreLaunchedEffect
        }
        // Building and selecting run off the main thread; only the finished display is written
        // back to state.
        val nextDisplay = withContext(Dispatchers.Default) {
            (reusablePresentation ?: TableOrderPresentation(
                source = deskQueryState.value,
                areaSettings = displayAreaSettings,
                bindingGeneration = bindingGeneration,
                shopId = shopId
            )).select(selection)
        }
        // Drop the result when the shop binding changed while it was being built.
        if (loadRuntimeData && (ShopDataScope.bindingGenerationState.value != bindingGeneration ||
                ShopDataScope.currentShopIdOrNull() != shopId)
        ) {
            return@CoreLaunchedEffect
        }
        // select may resolve a different area than the one requested, so the resolved id is copied
        // back for the next selection.
        selectedAreaId = nextDisplay.selection.areaId
        display = nextDisplay
        // Only the default selection with a known shop is cached, which is what the reuse check at
        // page entry compares against.
        if (loadRuntimeData && shopId != null && nextDisplay.selection == TableOrderSelection()) {
            lastDefaultTableDisplay = nextDisplay
        }
    }
    val tables = visibleDisplay?.tables.orEmpty()
    val displaySelection = visibleDisplay?.selection ?: selection
    val firstTableContentDrawView = LocalView.current
    CoreLaunchedEffect(deskContentReady, tables) {
        // Nothing is reported for an empty table list, so an empty first load does not count as
        // content ready.
        if (!deskContentReady || tables.isEmpty()) {
            return@CoreLaunchedEffect
        }
        // initialContentDrawn flips once, after the first real draw with tables. Later runs only
        // log a redraw.
        awaitNextDraw(firstTableContentDrawView)
        val alreadyDrawn = initialContentDrawn
        initialContentDrawn = true
        CoreLogger.perf(
            "PageTrace",
            if (!alreadyDrawn) {
                "table_order_content_ready " +
                    "desks=${tables.size} " +
                    "cost=${SystemClock.elapsedRealtime() - pageCreatedAtElapsed}ms"
            } else {
                "table_order_content_redrawn desks=${tables.size} " +
                    "pageAgeMs=${SystemClock.elapsedRealtime() - pageCreatedAtElapsed}"
            }
        )
    }

    CorePortraitContentScope {
        tableOrderContent(
            openPermission = openPermission,
            display = visibleDisplay,
            selection = displaySelection,
            selectedAreaId = selectedAreaId,
            isSearchExpanded = isSearchExpanded,
            selectedDeskId = selectedDeskId,
            tables = tables,
            checkoutPermission = checkoutPermission,
            autoClearExecuteAtByDeskId = autoClearExecuteAtByDeskId,
            tableCardRefreshNowMs = tableCardRefreshNowMs,
            context = context,
            pageScope = pageScope,
            tableCardGuestIcon = tableCardGuestIcon,
            tableCardDurationIcon = tableCardDurationIcon,
            deskLoadErrorMessage = deskLoadErrorMessage,
            deskContentReady = deskContentReady,
            pendingTableSelectionResolution = pendingTableSelectionResolution,
            pendingCheckoutRecord = pendingCheckoutRecord,
            pendingOpenDeskRecord = pendingOpenDeskRecord,
            openDeskDialogState = openDeskDialogState,
            statusFilter = statusFilter,
            openingOrderGuard = openingOrderGuard,
            shopNotes = shopNotes,
            openingOrderPage = openingOrderPage,
            runtimeReloadTrigger = runtimeReloadTrigger,
            checkoutGuard = checkoutGuard,
            closeOpenDeskAfterLogin = closeOpenDeskAfterLogin
        )
    }
}
