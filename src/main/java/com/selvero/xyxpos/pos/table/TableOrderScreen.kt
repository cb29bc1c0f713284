package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import android.os.SystemClock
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
import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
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
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.collectAsState
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode
import com.selvero.xyxpos.pos.dialog.OpenDeskDialog
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.pos.dialog.TableClearConfirmDialog
import com.selvero.xyxpos.pos.dialog.TableForceResetDialog
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreDropdownSelector

private const val TABLE_GRID_COLUMN_COUNT = 5

private const val TAG_PAGE_TRACE = "PageTrace"

private const val TAG_REFRESH_TRACE = "RefreshTrace"

/**
 * Process-wide cache of the last display built with the default selection for a bound shop. It
 * outlives any single page: it is written at the end of the display effect and read only when a
 * new page instance is created. It is reused only if its source is the very same DeskQueryResult
 * object and its area settings, binding generation, shop id and selection all match, so a reopened
 * page can show the previous grid in its first frame.
 */
private var lastDefaultTableDisplay: TableOrderDisplay? = null

/**
 * Public entry point. With trackBinding false, the binding generation is fixed at -1 and the page
 * never loads runtime data, which is how the preview renders the passed result as is.
 * searchKeyword is trimmed before it becomes part of the selection.
 */
@Composable
fun TableOrderScreen(
    result: DeskQueryResult = emptyDeskQueryResult(),
    trackBinding: Boolean = true,
    searchKeyword: String = "",
) {
    // When binding is not tracked, the constant -1L keeps the key below from ever changing, so the
    // page is created once.
    val bindingGeneration = if (trackBinding) {
        ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle().value
    } else {
        -1L
    }
    // A new binding generation recreates the page and its remembered state.
    key(bindingGeneration) {
        // trackBinding is forwarded as loadRuntimeData, so a single flag decides both whether the
        // page follows the binding generation and whether it loads anything itself.
        TableOrderPage(
            result,
            trackBinding,
            searchKeyword,
            bindingGeneration,
        )
    }
}

/**
 * Owns all page state. It has two paths: a static path (loadRuntimeData false) that shows the
 * given result directly, and a runtime path that loads desk data, auto-clear times and area
 * settings and reloads them on lifecycle and sync events. Reload triggers are plain counters:
 * bumping one changes a produceState key, which cancels the running load and starts a new one.
 */
@Composable
private fun TableOrderPage(
    result: DeskQueryResult,
    loadRuntimeData: Boolean,
    query: String,
    bindingGeneration: Long
) {
    val context = LocalContext.current
    // Both permission operations are remembered per operation code and the shop id current at
    // composition, then handed down to gate the open-desk and checkout actions.
    val openPermission = rememberAuthorizedOperation("pos_tableOrder_openDesk", ShopDataScope.currentShopIdOrNull())
    val checkoutPermission = rememberAuthorizedOperation("pos_tableOrder_completeOrder", ShopDataScope.currentShopIdOrNull())
    // Elapsed-realtime stamp for this page instance; the content-ready perf log reports the time
    // from here to the first drawn grid.
    val pageCreatedAtElapsed = remember { SystemClock.elapsedRealtime() }
    // Starts as true on the static path, so PageContentPriority sees the page as drawn from the
    // start. On the runtime path it flips to true only after a non-empty table list has been drawn
    // once.
    var initialContentDrawn by remember { mutableStateOf(!loadRuntimeData) }
    PageContentPriority(initialContentDrawn)
    val lifecycleOwner = LocalLifecycleOwner.current
    // orderRevision is one of the produceState keys, so every revision change reruns the desk
    // query and the auto-clear lookup.
    val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Captured once per page and passed to every desk query together with the current revision.
    val initialOrderRevisionForProbe = remember { OrderSyncBridge.currentOrderRevision() }
    val pageScope = rememberCoroutineScope()
    // The holder is kept as well as the delegate, so tableOrderContent can bump the runtime
    // trigger after its own actions.
    val runtimeReloadTriggerHolder = remember { mutableIntStateOf(0) }
    var runtimeReloadTrigger by runtimeReloadTriggerHolder
    var areaSettingsReloadTrigger by remember { mutableIntStateOf(0) }
    // Stays false until the first ON_RESUME. The initial produceState run already loads the data,
    // so only resumes after that one count as a reason to reload. It is keyed on the lifecycle
    // owner, so a new owner starts over.
    var automaticReloadAfterFirstPage by remember(lifecycleOwner) { mutableStateOf(false) }
    // Seeded from the lifecycle's current state, so a page composed while already resumed does not
    // skip its first load.
    val pageResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val openDeskDialogStateHolder = remember { mutableStateOf<OpenDeskDialogUiState?>(null) }
    var openDeskDialogState by openDeskDialogStateHolder
    var pendingOpenDeskRecord by remember { mutableStateOf<DeskInfoEntity?>(null) }
    val openingOrderPageHolder = remember { mutableStateOf(false) }
    var openingOrderPage by openingOrderPageHolder
    // Ready at once on the static path, when the desk cache is ready, or when the passed result
    // already has areas, models or desks. Otherwise the page shows the loading view until the
    // first query finishes. Keyed on result, so a new result resets both this flag and the error
    // message.
    var deskContentReady by remember(loadRuntimeData, result) {
        mutableStateOf(!loadRuntimeData || DeskInfoUtil.isCacheReady() || result.hasDeskData())
    }
    var deskLoadErrorMessage by remember(loadRuntimeData, result) { mutableStateOf<String?>(null) }
    // Prefer the cached desk data while the runtime data is still loading.
    val initialDeskQueryResult = remember(result, loadRuntimeData) {
        if (!loadRuntimeData || result.hasDeskData()) {
            result
        } else {
            DeskInfoUtil.peekDeskQueryResult() ?: result
        }
    }
    // The settings store is peeked only on the runtime path; the static path uses default
    // settings. If the peek gives null, the display stays null and the display effect waits until
    // the settings load fills the state.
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
    // Tracks resume and pause for this page. On the second and later resumes it bumps both reload
    // triggers, unless an order page is being opened from here.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    pageResumed.value = true
                    // Example: first resume leaves the flag false, so nothing reloads. The page
                    // then pauses and resumes, and now runtimeReloadTrigger goes from 0 to 1 and
                    // areaSettingsReloadTrigger from 0 to 1.
                    if (loadRuntimeData && automaticReloadAfterFirstPage && !openingOrderPage) {
                        runtimeReloadTrigger += 1
                        areaSettingsReloadTrigger += 1
                    }
                    // Set after the check, which is what makes the first resume a no-op.
                    automaticReloadAfterFirstPage = true
                }
                // A pause changes a produceState key, so the running loads are cancelled and rerun
                // only to return early until the next resume.
                Lifecycle.Event.ON_PAUSE -> pageResumed.value = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Remembered without keys, so the sync observer gets the same lambda on every recomposition.
    // The lambdas write through the state delegates, so they always bump the current counters. On
    // the static path they are null.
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
    // The Long argument is ignored. A remote order change bumps only the desk data trigger, not
    // the area settings trigger.
    val onRemoteOrderChanged: ((Long?) -> Unit)? = if (loadRuntimeData) {
        remember<(Long?) -> Unit> {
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
    // Registers the remote-order, desk-status and master-data handlers under the "TableOrder" tag,
    // with two null slots and the 500L argument passed positionally.
    LifecycleAwareOrderSyncObserver(
        "TableOrder",
        500L,
        onRemoteOrderChanged,
        null,
        onDeskStatusChanged,
        null,
        onMasterDataChanged
    )
    // Reloads desk data whenever the runtime trigger, the order revision, the resumed flag or the
    // opening-order flag changes. It starts from the initial result, so the page has something to
    // show before the first load ends.
    val deskQueryState = if (loadRuntimeData) {
        produceState(
            initialDeskQueryResult,
            runtimeReloadTrigger,
            orderRevision,
            pageResumed.value,
            openingOrderPage
        ) {
            // While paused or opening an order page, the block returns without touching value, so
            // the last loaded desks stay on screen.
            if (!pageResumed.value || openingOrderPage) {
                return@produceState
            }
            val probeStart = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "table_order_desk_query start trigger=$runtimeReloadTrigger orderRevision=$orderRevision"
            )
            // The query runs on Dispatchers.IO. A CancellationException is rethrown so that a key
            // change can cancel the load; any other error becomes a failure result instead of
            // crashing the page.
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
                if (error is CancellationException) {
                    throw error
                }
                Result.failure(error)
            }
            // On success the loaded result replaces the value and clears the error. On failure the
            // previous value is kept and an error message is set. Both paths mark the content
            // ready so the loading view ends. The body shows the error only when there are no
            // enabled tables to fall back on.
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
        // The static path exposes the passed result as state; it is keyed on result, so a new
        // result replaces it.
        remember(result) { mutableStateOf(result) }
    }
    // Map from desk id to the pending auto-clear execution time. It has the same keys and the same
    // paused or opening early return as the desk query, but it is loaded without switching to
    // Dispatchers.IO.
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
    // Also keyed on the settings store revision, so a write to the store rereads the settings even
    // if no trigger was bumped.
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
                TableDisplayAreaSettingsStore.read(context)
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
    // Shared clock state for the table cards, so their durations advance without reloading any
    // data.
    val tableCardRefreshNowMs = rememberAutoRefreshCurrentTimeState()
    val tableCardGuestIcon = painterResource(R.drawable.table_card_guest_icon)
    val tableCardDurationIcon = painterResource(R.drawable.table_card_duration_icon)

    // -1 is the "all areas" entry, matching the id the area tabs treat as all.
    val selectedAreaIdHolder = remember { mutableStateOf(-1L) }
    var selectedAreaId by selectedAreaIdHolder
    // The second selection key is the table model (desk type) filter.
    val selectedDeskIdHolder = remember { mutableStateOf(-1L) }
    var selectedDeskId by selectedDeskIdHolder
    val statusFilterHolder = remember { mutableStateOf(TableStatusFilter.ALL) }
    var statusFilter by statusFilterHolder
    var isSearchExpanded by remember { mutableStateOf(false) }
    // Plain atomic flags rather than Compose state: they guard against double taps and never cause
    // recomposition.
    val openingOrderGuard = remember { AtomicBoolean(false) }
    var pendingCheckoutRecord by remember { mutableStateOf<DeskInfoEntity?>(null) }
    var pendingTableSelectionResolution by remember { mutableStateOf<TableSelectionResolution?>(null) }
    var closeOpenDeskAfterLogin by remember { mutableStateOf(false) }
    val checkoutGuard = remember { AtomicBoolean(false) }
    // Rebuild the remark tags of an open dialog when the shop notes change.
    CoreLaunchedEffect(shopNotes, openDeskDialogState?.tableId) {
        // Nothing to rebuild while the open-desk dialog is closed.
        val dialog = openDeskDialogState ?: return@CoreLaunchedEffect
        // A LinkedHashSet keeps the previously selected labels in their current order when the
        // tags are rebuilt.
        val selectedLabels = dialog.remarkTags.filter { it.selected }.mapTo(LinkedHashSet()) { it.label }
        // Example: the user opened the remark selection but has not changed it and typed no custom
        // remark, so the tags reset to the shop notes. Once they edit, their selection is kept
        // instead.
        val resetToNotes = dialog.remarkSelectionActivated &&
            !dialog.remarkSelectionEdited &&
            dialog.customRemark.isBlank()
        val nextTags = createOpenDeskRemarkTags(shopNotes, selectedLabels, resetToNotes)
        // The state is written only when the tags actually differ. The summary is rebuilt from the
        // same list, so the two cannot drift apart.
        if (nextTags != dialog.remarkTags) {
            openDeskDialogState = dialog.copy(
                remarkTags = nextTags,
                selectedRemarkSummary = nextTags.filter { it.selected }.joinToString("、") { it.label }
            )
        }
    }
    // Snapshot of this composition's selection inputs; the query is trimmed, so "  A1 " and "A1"
    // select the same tables.
    val selectedAreaIdForDisplay = selectedAreaId
    val selectedDeskIdForDisplay = selectedDeskId
    val statusFilterForDisplay = statusFilter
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
    // Computed once per page instance; a new binding generation recreates the instance. It is null
    // until area settings exist. The static path builds the display right here during composition.
    // The runtime path uses only a cached default display that matches exactly, and otherwise
    // waits for the effect below.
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
                    // Identity, not equality, on the source: only the same loaded result object
                    // can reuse the cached display.
                    it.presentation.source === presentationDeskSource &&
                        it.presentation.areaSettings == displayAreaSettings &&
                        it.presentation.bindingGeneration == bindingGeneration &&
                        it.presentation.shopId == shopId &&
                        it.selection == selection
                }
            }
        )
    }
    // Hides a display built for other area settings or another shop, so after a settings reload or
    // a shop switch the old grid is not shown while the new one is built.
    val visibleDisplay = display
        ?.takeIf { it.presentation.areaSettings == displayAreaSettings && it.presentation.shopId == shopId }
    // Rebuilds the display whenever its inputs change; the work runs off the main thread.
    CoreLaunchedEffect(
        presentationDeskSource,
        displayAreaSettings,
        shopId,
        selection,
        deskContentReady,
        pageResumed.value
    ) {
        // The && binds tighter than ||: the effect skips when settings are missing, the desk
        // content is not ready, or a runtime page is paused. A static page never waits on the
        // resumed flag.
        if (displayAreaSettings == null || !deskContentReady || loadRuntimeData && !pageResumed.value) {
            return@CoreLaunchedEffect
        }
        // The current presentation can be reused while it was built from the same desk data.
        val reusablePresentation = visibleDisplay?.presentation?.takeIf { it.source === deskQueryState.value }
        // Same source and same selection means the visible display is already up to date.
        if (reusablePresentation != null && visibleDisplay?.selection == selection) {
            return@CoreLaunchedEffect
        }
        // Example: tapping a status filter keeps the same source, so only select runs on the
        // existing presentation. New desk data builds a fresh presentation first.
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
        // Writes back the area id that select settled on, so the tab state follows the display.
        // That write changes the selection key, and the rerun exits early because source and
        // selection now match.
        selectedAreaId = nextDisplay.selection.areaId
        display = nextDisplay
        // Only displays for the default selection with a bound shop are cached for the next page
        // instance.
        if (loadRuntimeData && shopId != null && nextDisplay.selection == TableOrderSelection()) {
            lastDefaultTableDisplay = nextDisplay
        }
    }
    val tables = visibleDisplay?.tables.orEmpty()
    // Until a display exists, the current selection is shown, so the tabs and filters still
    // reflect what the user picked.
    val displaySelection = visibleDisplay?.selection ?: selection
    val firstTableContentDrawView = LocalView.current
    // Keyed on the table list: each new non-empty list waits for the view's next draw. The first
    // one marks the page as drawn and logs the time since creation; later ones log as redraws.
    CoreLaunchedEffect(deskContentReady, tables) {
        if (!deskContentReady || tables.isEmpty()) {
            return@CoreLaunchedEffect
        }
        firstTableContentDrawView.awaitNextDraw()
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

    // The holders are passed as well as plain values, so the content can change the selection,
    // dialogs, guards and reload trigger directly.
    CorePortraitContentScope {
        tableOrderContent(
            openPermission = openPermission,
            display = visibleDisplay,
            selection = displaySelection,
            selectedAreaId = selectedAreaIdHolder,
            isSearchExpanded = isSearchExpanded,
            selectedDeskId = selectedDeskIdHolder,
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
            openDeskDialogState = openDeskDialogStateHolder,
            statusFilter = statusFilterHolder,
            openingOrderGuard = openingOrderGuard,
            shopNotes = shopNotes,
            openingOrderPage = openingOrderPageHolder,
            runtimeReloadTrigger = runtimeReloadTriggerHolder,
            checkoutGuard = checkoutGuard,
            closeOpenDeskAfterLogin = closeOpenDeskAfterLogin
        )
    }
}

/**
 * Accessors that each read or assign a single state value; the lifecycle handler below works
 * through them.
 */
private fun readResumed(state: MutableState<Boolean>): Boolean = state.value

private fun writeResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRuntimeVersion(state: MutableIntState): Int = state.intValue

private fun readAreaVersion(state: MutableIntState): Int = state.intValue

private fun readPendingRefresh(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingRefresh(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readResumedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeResumedState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpenDeskState(state: MutableState<OpenDeskDialogUiState?>): OpenDeskDialogUiState? = state.value

private fun readPendingDeskId(state: MutableState<Long?>): Long? = state.value

private fun readDeskStopPending(state: MutableState<Boolean>): Boolean = state.value

private fun writeDeskStopPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectionActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeSelectionActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

/**
 * Must run inside a DisposableEffect, since it returns that scope's onDispose result. Each
 * lifecycle event is forwarded to handleLifecycleEvent, and the observer is removed when the
 * effect leaves or restarts.
 */
private fun DisposableEffectScope.createLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    persistentRefreshTriggerEnabled: Boolean,
    isResumed: MutableState<Boolean>,
    refreshOnResume: MutableState<Boolean>,
    runtimeVersion: MutableIntState,
    areaVersion: MutableIntState,
    isDeskStatusLoading: MutableState<Boolean>,
    openDeskState: MutableState<OpenDeskDialogUiState?>,
    pendingDeskId: MutableState<Long?>
): DisposableEffectResult {
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        handleLifecycleEvent(
            persistentRefreshTriggerEnabled = persistentRefreshTriggerEnabled,
            isResumed = isResumed,
            refreshOnResume = refreshOnResume,
            runtimeVersion = runtimeVersion,
            areaVersion = areaVersion,
            isDeskStatusLoading = isDeskStatusLoading,
            openDeskState = openDeskState,
            pendingDeskId = pendingDeskId,
            event = event
        )
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}

// A pause marks a refresh as pending; the next resume bumps both versions so the data reloads.
private fun handleLifecycleEvent(
    persistentRefreshTriggerEnabled: Boolean,
    isResumed: MutableState<Boolean>,
    refreshOnResume: MutableState<Boolean>,
    runtimeVersion: MutableIntState,
    areaVersion: MutableIntState,
    isDeskStatusLoading: MutableState<Boolean>,
    openDeskState: MutableState<OpenDeskDialogUiState?>,
    pendingDeskId: MutableState<Long?>,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            writeResumedState(isResumed, true)
            // The refresh runs only when the flag is enabled and a pause came first. Example:
            // runtimeVersion 3 and areaVersion 1 become 4 and 2, and the pending mark is cleared
            // so the next resume does nothing until another pause.
            if (persistentRefreshTriggerEnabled && readPendingRefresh(refreshOnResume)) {
                writePendingRefresh(refreshOnResume, false)
                writeRuntimeVersion(runtimeVersion, readRuntimeVersion(runtimeVersion) + 1)
                writeAreaVersion(areaVersion, readAreaVersion(areaVersion) + 1)
                CoreLogger.perf(
                    "RefreshTrace",
                    "table_order_trigger source=on_resume " +
                        "runtimeVersion=${readRuntimeVersion(runtimeVersion)} " +
                        "areaVersion=${readAreaVersion(areaVersion)}"
                )
            }
        }

        Lifecycle.Event.ON_PAUSE -> {
            writeResumedState(isResumed, false)
            // The pending mark is set regardless of persistentRefreshTriggerEnabled, which is
            // checked only on resume.
            writePendingRefresh(refreshOnResume, true)
        }

        // On stop, the open-desk dialog state and the pending desk id are cleared only when the
        // desk-stop flag is set, and the flag is then reset, so a later stop leaves them alone.
        Lifecycle.Event.ON_STOP -> {
            if (readDeskStopPending(isDeskStatusLoading)) {
                writeOpenDeskState(openDeskState, null)
                writePendingDeskId(pendingDeskId, null)
                writeDeskStopPending(isDeskStatusLoading, false)
            }
        }

        else -> Unit
    }
}

/**
 * Accessors for the filter, dialog, detail, force-reset and display holders; each only reads or
 * assigns value.
 */
private fun readDeskIdFilter(state: MutableState<Long>): Long = state.value

private fun writeDeskIdFilter(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readAreaIdFilter(state: MutableState<Long>): Long = state.value

private fun writeAreaIdFilter(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readStatusFilter(state: MutableState<TableStatusFilter>): TableStatusFilter {
    return state.value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeskInfo(state: MutableState<DeskInfoEntity?>): DeskInfoEntity? {
    return state.value
}

private fun readForceResetTarget(
    state: MutableState<TableForceResetTarget?>
): TableForceResetTarget? {
    return state.value
}

private fun readConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOrderDisplay(state: MutableState<TableOrderDisplay?>): TableOrderDisplay? {
    return state.value
}

// Body of the table-order page: area tabs, model chip, the table grid, the status filter bar
// and the open-desk, detail and force-reset dialogs.
@Composable
internal fun TableOrderPageBody(
    openDeskOperation: CoreAuthorizedOperation,
    display: TableOrderDisplay?,
    selection: TableOrderSelection,
    areaIdState: MutableState<Long>,
    modelPickerExpanded: MutableState<Boolean>,
    modelIdState: MutableState<Long>,
    tables: List<DeskInfoEntity>,
    tableOperation: CoreAuthorizedOperation,
    tableExtrasState: State<Map<Long, Long>>,
    tableStatusState: State<Long>,
    context: Context,
    coroutineScope: CoroutineScope,
    primaryPainter: Painter,
    secondaryPainter: Painter,
    loadError: State<String?>,
    loaded: State<Boolean>,
    forceResetTargetState: MutableState<TableForceResetTarget?>,
    detailTargetState: MutableState<DeskInfoEntity?>,
    openDeskAreaIdState: MutableState<Long?>,
    openDeskDialogState: MutableState<OpenDeskDialogUiState?>,
    statusFilter: MutableState<TableStatusFilter>,
    openDeskGuard: AtomicBoolean,
    openDeskCallback: State<() -> Unit>,
    openDeskLoading: MutableState<Boolean>,
    refreshTrigger: MutableIntState,
    detailCloseGuard: AtomicBoolean,
    detailCloseLoading: MutableState<Boolean>,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = sdp(24))) {
            Spacer(Modifier.height(sdp(18)))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The highlighted tab comes from the selection that was displayed; a click only
                // writes areaIdState, which flows back in through the selection.
                AreaTabRow(display?.presentation?.areas ?: emptyList(), selection.areaId) { area ->
                    areaIdState.value = area.id
                }
                Spacer(Modifier.width(sdp(18)))
                // The expanded flag is passed as the dropdown's enabled argument. Picking a model
                // writes its id and closes the picker.
                OperationChip(
                    display?.presentation?.models ?: emptyList(),
                    selection.modelId,
                    modelPickerExpanded.value,
                    { modelPickerExpanded.value = !modelPickerExpanded.value },
                    { modelPickerExpanded.value = false },
                    { model ->
                        modelIdState.value = model.id
                        modelPickerExpanded.value = false
                    },
                )
            }
            Spacer(Modifier.height(sdp(24)))
            // The weight gives the grid area all the height left between the tabs and the filter
            // bar.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                when {
                    // A load error is only shown when there are no enabled tables to fall back on.
                    !loadError.value.isNullOrBlank() && display?.presentation?.hasEnabledTables != true -> {
                        CoreEmptyView(
                            Modifier.fillMaxSize(),
                            stringResource(CoreR.string.core_common_failed_to_load_data),
                            loadError.value ?: "",
                        )
                    }

                    // The loading view is shown until the first load marks content ready or while
                    // no display has been built yet.
                    !loaded.value || display == null -> {
                        CoreContentLoadingView(
                            modifier = Modifier.fillMaxSize(),
                            backgroundColor = Color.Transparent,
                        )
                    }

                    // Reached when loading worked but the filters, area or search left no tables.
                    tables.isEmpty() -> {
                        CoreEmptyView(
                            Modifier.fillMaxSize(),
                            stringResource(R.string.pos_no_table_available_yet),
                            stringResource(R.string.pos_there_are_no_tables_to_display_based_on_the_current),
                        )
                    }

                    else -> {
                        // Two columns in a portrait window, five otherwise.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (isPortraitWindow()) 2 else 5),
                            modifier = Modifier.fillMaxWidth().fillMaxSize(),
                            horizontalArrangement = Arrangement.spacedBy(sdp(18)),
                            verticalArrangement = Arrangement.spacedBy(sdp(18)),
                            contentPadding = PaddingValues(bottom = sdp(18)),
                        ) {
                            // Keying by table id keeps each card's state when the list is
                            // reordered. Using the status as content type lets cards be reused
                            // only among tables with the same status.
                            items(
                                tables,
                                key = { table -> table.id },
                                contentType = { table -> table.useStatusEnum() },
                            ) { table ->
                                TableOrderTableItem(
                                    table = table,
                                    display = display,
                                    tableOperation = tableOperation,
                                    tableStatusState = tableStatusState,
                                    context = context,
                                    openDeskOperation = openDeskOperation,
                                    coroutineScope = coroutineScope,
                                    primaryPainter = primaryPainter,
                                    secondaryPainter = secondaryPainter,
                                    forceResetTargetState = forceResetTargetState,
                                    tableExtrasState = tableExtrasState,
                                    detailTargetState = detailTargetState,
                                    openDeskAreaIdState = openDeskAreaIdState,
                                    openDeskDialogState = openDeskDialogState,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(sdp(24)))
            TableStatusFilterBar(
                display?.filters ?: emptyList(),
                { filter ->
                    // Selecting the active filter again resets to showing all tables.
                    statusFilter.value =
                        if (statusFilter.value == filter.filter) TableStatusFilter.ALL else filter.filter
                },
            )
            Spacer(Modifier.height(sdp(32)))
        }

        // The open-desk dialog needs both its state and an area id. checkNotNull rereads the state
        // that was just checked as non-null.
        val openDeskAreaId = openDeskAreaIdState.value
        if (openDeskDialogState.value != null && openDeskAreaId != null) {
            val dialogState = checkNotNull(openDeskDialogState.value)
            // Each dialog sits inside CoreAuthorizedOperationContent: open-desk uses the open-desk
            // operation, while the detail and force-reset dialogs use the table operation.
            CoreAuthorizedOperationContent(openDeskOperation) {
                TableOpenDeskDialogContent(
                    dialogState,
                    openDeskAreaId,
                    openDeskGuard,
                    coroutineScope,
                    context,
                    openDeskCallback,
                    openDeskLoading,
                    openDeskDialogState,
                    openDeskAreaIdState,
                    refreshTrigger,
                )
            }
        }

        detailTargetState.value?.let { entity ->
            CoreAuthorizedOperationContent(tableOperation) {
                TableDetailDialogContent(
                    entity,
                    detailCloseGuard,
                    coroutineScope,
                    context,
                    detailCloseLoading,
                    detailTargetState,
                    refreshTrigger,
                )
            }
        }

        forceResetTargetState.value?.let { target ->
            CoreAuthorizedOperationContent(tableOperation) {
                TableForceResetDialogContent(target, forceResetTargetState, refreshTrigger)
            }
        }
    }
}

/**
 * A RowScope extension, so weight(1f) lets the tabs wrap within the width left beside the model
 * dropdown.
 */
@Composable
private fun RowScope.AreaTabRow(
    options: List<DeskAreaEntity>,
    selectedAreaId: Long?,
    onSelectArea: (DeskAreaEntity) -> Unit,
) {
    FlowRow(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
        verticalArrangement = Arrangement.spacedBy(10.sdp()),
    ) {
        options.forEach { item ->
            val isSelected = selectedAreaId != null && item.id == selectedAreaId
            // The click lambda is remembered per item and callback, so a tab gets the same lambda
            // across recompositions.
            val selectAreaAction = remember(onSelectArea, item) {
                {
                    onSelectArea(item)
                }
            }
            TableAreaChip(
                // Id -1 marks the "all areas" entry
                label = if (item.id == -1L) {
                    stringResource(com.selvero.xyxpos.core.R.string.core_common_all_areas)
                } else {
                    item.name.orEmpty()
                },
                selected = isSelected,
                onClick = selectAreaAction,
            )
        }
    }
}

@Composable
private fun OperationChip(
    options: List<DeskModelEntity>,
    selectedOperationId: Long?,
    enabled: Boolean,
    onOpen: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (DeskModelEntity) -> Unit,
) {
    val allText = stringResource(com.selvero.xyxpos.pos.R.string.pos_all_table_types)
    // The id selector and the label lambda give the dropdown each model's key and text; a missing
    // name shows as empty.
    CoreDropdownSelector(
        options,
        selectedOperationId,
        enabled,
        allText,
        { model -> model.id },
        // The entry with id -1 stands for all table types.
        { model -> if (model.id == -1L) allText else model.name ?: "" },
        onOpen,
        onDismiss,
        onSelect,
    )
}

// Applies one guest-count keypad key to the dialog state.
internal fun OpenDeskDialogUiState.handleGuestCountAction(
    key: String,
): OpenDeskDialogUiState {
    // An unparsable or sub-1 count is treated as 1, so every key starts from a valid count.
    val currentCount = guestCount.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val nextCount = when (key) {
        "CLEAR" -> 1
        "+" -> currentCount + 1
        "-" -> (currentCount - 1).coerceAtLeast(1)
        "BACKSPACE" -> guestCount.dropLast(1).toIntOrNull()?.coerceAtLeast(1) ?: 1
        else -> {
            // Before the first edit, a digit key replaces the preset count instead of appending:
            // preset "2" plus key "5" gives 5. After that, "5" plus "3" gives 53, and "0" plus "7"
            // gives 7.
            val nextText = if (!guestCountEdited && key.all { it.isDigit() }) {
                key
            } else {
                if (guestCount == "0") key else "$guestCount$key"
            }
            // A result that does not parse keeps the current count. Example: a digit string too
            // long for Int, or a key mixed with non-digits, leaves the count unchanged.
            nextText.toIntOrNull()?.coerceAtLeast(1) ?: currentCount
        }
    }
    // CLEAR is the only key that resets the edited flag, so the next digit replaces the 1 again.
    // Every key also switches the right panel to the guest-count keyboard.
    return copy(
        guestCount = nextCount.coerceAtLeast(1).toString(),
        guestCountEdited = key != "CLEAR",
        rightPanelMode = OpenDeskRightPanelMode.GuestCountKeyboard,
    )
}

/**
 * Selected tag labels come first, followed by the trimmed custom remark, all joined with "、";
 * blank parts are dropped. Example: tags A and B with custom " late " give "A、B、late", and no tags
 * with a blank remark give "".
 */
internal fun OpenDeskDialogUiState.toOpenDeskRemarkText(): String {
    val selectedTagsText = remarkTags
        .filter { it.selected }
        .joinToString("、") { it.label }
    return listOf(selectedTagsText, customRemark)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString("、")
}

/**
 * Four empty collections: areas, models, desks and a map.
 */
private fun emptyDeskQueryResult(): DeskQueryResult =
    DeskQueryResult(emptyList(), emptyList(), emptyList(), emptyMap())

/**
 * The map is not consulted, so a result holding only map entries counts as having no desk data.
 */
private fun DeskQueryResult.hasDeskData(): Boolean =
    areas.isNotEmpty() || models.isNotEmpty() || desks.isNotEmpty()

/**
 * Runs the static path: binding generation -1, no loads or sync callbacks, and the display built
 * during composition from the empty result.
 */
@Preview(showBackground = true, widthDp = 1180, heightDp = 760)
@Composable
fun TableOrderScreenPreview() {
    OrderSystemTheme {
        TableOrderScreen(emptyDeskQueryResult(), false, "")
    }
}

/**
 * Write counterparts used by handleLifecycleEvent; the generic two accept any state type.
 */
private fun writeAreaVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun <T> writeOpenDeskState(state: MutableState<T>, value: T) {
    state.value = value
}

private fun <T> writePendingDeskId(state: MutableState<T>, value: T) {
    state.value = value
}

private fun writeRuntimeVersion(state: MutableIntState, value: Int) {
    state.intValue = value
}
