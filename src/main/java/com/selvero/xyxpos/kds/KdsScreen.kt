/*
 * Renders a kitchen display board from one KdsScreenUiState and hands user actions back through
 * callbacks; the caller owns all board state and must feed changes back in as a new uiState.
 * KdsScreen stacks a top bar, an optional applied-search bar, a filter bar and a weighted content
 * box. The box shows a loader, a load error, or one of three mode contents crossfaded by pageMode,
 * and dialogs are drawn over everything. The only state kept here is the search input's on-screen
 * bounds, used to close search on an outside tap, and order mode's highlighted queue chip, which
 * follows the LazyRow's scroll position. Preview functions build sample state from KdsPreviewData
 * and pass no-op callbacks.
 */
package com.selvero.xyxpos.kds

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsDishCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishTileUiState
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderItemUiState
import com.selvero.xyxpos.kds.bean.KdsPageMode
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsScreenUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import com.selvero.xyxpos.kds.component.KdsActionProgress
import com.selvero.xyxpos.kds.component.KdsAppliedSearchBar
import com.selvero.xyxpos.kds.component.KdsBottomQueueBar
import com.selvero.xyxpos.kds.component.KdsDesignTokens
import com.selvero.xyxpos.kds.component.KdsDishCard
import com.selvero.xyxpos.kds.component.KdsFilterBar
import com.selvero.xyxpos.kds.component.KdsMergedDishDetailPanel
import com.selvero.xyxpos.kds.component.KdsMergedDishTile
import com.selvero.xyxpos.kds.component.KdsOrderCard
import com.selvero.xyxpos.kds.component.KdsPickupActionsScope
import com.selvero.xyxpos.kds.component.KdsTopBar
import com.selvero.xyxpos.kds.dialog.KdsOrderQuantityDialog
import com.selvero.xyxpos.kds.dialog.KdsReminderDialog
import com.selvero.xyxpos.kds.dialog.KdsStageCompletionConfirmDialog

/**
 * Duration of the tween the Crossfade uses when pageMode changes.
 */
private const val KDS_MODE_TRANSITION_MILLIS = 120
/**
 * Spacing in sdp units placed both above and below the applied-search bar.
 */
private const val KDS_SEARCH_VERTICAL_GAP_DP = 12

/**
 * The screen only reads uiState, so closing search, picking a filter or confirming a dialog has an
 * effect only once the caller publishes updated state. pickupActionsEnabled goes to
 * KdsPickupActionsScope, to the order and dish content, and to the merged detail panel's manual
 * pickup flag.
 */
@Composable
fun KdsScreen(
    uiState: KdsScreenUiState,
    pickupActionsEnabled: Boolean = false,
    onStageTabClick: (KdsStageTabType) -> Unit,
    onQuickFilterClick: (KdsQuickFilterType) -> Unit,
    onViewTabClick: (KdsViewTabType) -> Unit,
    onServiceFilterClick: (KdsServiceFilterType) -> Unit,
    showReminderDialog: Boolean = false,
    onPickupClick: () -> Unit = {},
    onReminderDismiss: () -> Unit = {},
    onSearchClick: () -> Unit,
    onSearchDraftChange: (String) -> Unit,
    onSearchSubmit: () -> Unit,
    onSearchDismiss: () -> Unit,
    onSearchClear: () -> Unit,
    onSettingClick: () -> Unit,
    onOrderCardDetail: (KdsOrderCardUiState) -> Unit = {},
    onOrderItemClick: (KdsOrderCardUiState, KdsOrderItemUiState) -> Unit = { _, _ -> },
    onOrderCardAction: (KdsOrderCardUiState) -> Unit = {},
    onMergedTileClick: (KdsMergedDishTileUiState) -> Unit = {},
    onMergedDetailAction: (KdsMergedDishDetailPanelUiState) -> Unit = {},
    onQuantityChange: (Int) -> Unit = {},
    onQuantityDismiss: () -> Unit = {},
    onCardActionSelected: (KdsCardActionType) -> Unit = {},
    onStageCompletionDismiss: () -> Unit = {},
    onStageCompletionConfirm: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Last rectangle KdsTopBar reported for the search input via onBoundsChange. While it is null
    // no press can count as inside, so every tap is handled as outside the input.
    var searchInputBounds by remember { mutableStateOf<Rect?>(null) }

    // Drops the stored rectangle once the input hides, so the next time it opens, taps are not
    // tested against an old position before KdsTopBar reports new bounds.
    CoreLaunchedEffect(uiState.searchState.inputVisible) {
        if (!uiState.searchState.inputVisible) {
            searchInputBounds = null
        }
    }

    CorePortraitContentScope(640f) {
        KdsPickupActionsScope(pickupActionsEnabled) {
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .background(KdsDesignTokens.pageBackground)
                    // 搜索框展开时,点击其外部区域收起搜索框
                    .pointerInput(uiState.searchState.inputVisible, searchInputBounds) {
                        // Listening in the Initial pass sees each press before children handle it,
                        // and requireUnconsumed = false lets presses on buttons count too. Nothing
                        // is consumed here, so the tapped child still gets its click. The
                        // pointerInput keys restart this loop whenever visibility or bounds
                        // change, so the checks below use current values.
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                            // When search is closed the gesture ends right after the press; the
                            // next press starts a new gesture.
                            if (!uiState.searchState.inputVisible) {
                                return@awaitEachGesture
                            }
                            // A press inside the input never dismisses, even if the finger is then
                            // dragged out and lifted outside.
                            val pressedInsideInput = searchInputBounds?.contains(down.position) == true
                            if (pressedInsideInput) {
                                return@awaitEachGesture
                            }
                            // Dismisses only when the press and the release both fall outside. A
                            // press outside with a release inside the field does nothing, and so
                            // does a cancelled gesture, where up is null.
                            val up = waitForUpOrCancellation(pass = PointerEventPass.Initial)
                            if (up != null && searchInputBounds?.contains(up.position) != true) {
                                onSearchDismiss()
                            }
                        }
                    }
                    .padding(horizontal = sdp(20), vertical = sdp(23))
            ) {
                // The top bar's notice button is wired to onPickupClick.
                KdsTopBar(
                    stationSubtitle = uiState.stationSubtitle,
                    currentTimeText = uiState.currentTimeText,
                    stageTabs = uiState.stageTabs,
                    searchState = uiState.searchState,
                    onStageTabClick = onStageTabClick,
                    onNoticeClick = onPickupClick,
                    onSearchClick = onSearchClick,
                    onSearchDraftChange = onSearchDraftChange,
                    onSearchSubmit = onSearchSubmit,
                    onSearchDismiss = onSearchDismiss,
                    onSettingClick = onSettingClick,
                    onBoundsChange = { bounds -> searchInputBounds = bounds })
                // With an applied query the bar sits between two 12-unit gaps; without one a fixed
                // 47-unit spacer keeps the filter bar's place.
                if (uiState.searchState.hasAppliedQuery) {
                    Spacer(modifier = Modifier.height(sdp(KDS_SEARCH_VERTICAL_GAP_DP)))
                    KdsAppliedSearchBar(
                        appliedQuery = uiState.searchState.appliedQuery,
                        onSearchClick = onSearchClick,
                        onSearchClear = onSearchClear
                    )
                    Spacer(modifier = Modifier.height(sdp(KDS_SEARCH_VERTICAL_GAP_DP)))
                } else {
                    Spacer(modifier = Modifier.height(sdp(47)))
                }
                KdsFilterBar(
                    quickFilters = uiState.quickFilters,
                    selectedServiceFilter = uiState.selectedServiceFilter,
                    viewTabs = uiState.viewTabs,
                    onQuickFilterClick = onQuickFilterClick,
                    onServiceFilterClick = onServiceFilterClick,
                    onViewTabClick = onViewTabClick
                )
                Spacer(modifier = Modifier.height(sdp(24)))
                // weight(1f) gives the board all the height left after the fixed bars and spacers.
                Box(modifier = Modifier.weight(1f)) {
                    // Loading wins over everything. An error replaces the board only when the
                    // current mode has nothing to show, so a failed refresh leaves existing cards
                    // visible. A blank error message counts as no error.
                    if (!uiState.contentReady) {
                        CoreContentLoadingView(color = Color.White)
                    } else if (!uiState.loadErrorMessage.isNullOrBlank() && !uiState.hasVisiblePageContent()) {
                        // An error that is null or blank never reaches this branch, so the
                        // empty-string fallback is not shown.
                        CoreEmptyView(
                            title = stringResource(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_data),
                            subtitle = uiState.loadErrorMessage ?: "",
                            titleColor = Color.White,
                            subtitleColor = Color(0xB3FFFFFF)
                        )
                    } else {
                        // 三种看板之间切换时做淡入淡出
                        Crossfade(
                            targetState = uiState.pageMode,
                            modifier = Modifier.fillMaxSize(),
                            animationSpec = tween(KDS_MODE_TRANSITION_MILLIS),
                            label = "kds_page_mode"
                        ) { pageMode ->
                            when (pageMode) {
                                KdsPageMode.ORDER -> KdsOrderModeContent(
                                    state = uiState,
                                    pickupActionsEnabled = pickupActionsEnabled,
                                    onOrderCardDetail = onOrderCardDetail,
                                    onOrderItemClick = onOrderItemClick,
                                    onOrderCardAction = onOrderCardAction
                                )

                                KdsPageMode.DISH -> KdsDishModeContent(
                                    state = uiState,
                                    pickupActionsEnabled = pickupActionsEnabled
                                )

                                KdsPageMode.MERGED_DISH -> KdsMergedDishModeContent(
                                    state = uiState,
                                    pickupActionsEnabled = pickupActionsEnabled,
                                    onMergedTileClick = onMergedTileClick,
                                    onMergedDetailAction = onMergedDetailAction
                                )
                            }
                        }
                    }
                    // Progress is drawn over the bottom-right corner of the content while an
                    // action runs, but not while the quantity dialog is open.
                    if (uiState.actionRunning && uiState.quantityDialogState == null) {
                        KdsActionProgress(
                            modifier = Modifier
                                .align(Alignment.BottomEnd)
                                .padding(sdp(16))
                        )
                    }
                }
            }

            // The three dialog checks are independent, so the state can request more than one
            // dialog at the same time.
            if (showReminderDialog) {
                KdsReminderDialog(onDismiss = onReminderDismiss)
            }
            // Arguments are positional: dismiss, quantity change, then card action selection.
            uiState.quantityDialogState?.let { dialogState ->
                KdsOrderQuantityDialog(
                    dialogState,
                    onQuantityDismiss,
                    onQuantityChange,
                    onCardActionSelected
                )
            }
            // Only the presence of stageCompletionDialogState matters; none of its contents reach
            // the dialog.
            if (uiState.stageCompletionDialogState != null) {
                KdsStageCompletionConfirmDialog(
                    onConfirm = onStageCompletionConfirm,
                    onDismiss = onStageCompletionDismiss
                )
            }
        }
    }
}

/**
 * Decides whether a load error may replace the board. In merged mode only tiles together with a
 * detail panel count as visible content. The merged content itself shows its empty view unless both
 * are present.
 */
private fun KdsScreenUiState.hasVisiblePageContent(): Boolean = when (pageMode) {
    KdsPageMode.ORDER -> orderCards.isNotEmpty()
    // Dish mode counts as having content when any column has a card, the same test
    // KdsDishModeContent uses to choose its empty view.
    KdsPageMode.DISH -> dishColumns.any { column -> column.cards.isNotEmpty() }
    KdsPageMode.MERGED_DISH -> mergedTiles.isNotEmpty() && mergedDetailPanel != null
}

/**
 * 订单模式:横向铺开订单卡片,底部显示队列气泡条。
 */
@Composable
private fun KdsOrderModeContent(
    state: KdsScreenUiState,
    pickupActionsEnabled: Boolean,
    onOrderCardDetail: (KdsOrderCardUiState) -> Unit,
    onOrderItemClick: (KdsOrderCardUiState, KdsOrderItemUiState) -> Unit,
    onOrderCardAction: (KdsOrderCardUiState) -> Unit
) {
    // Returning here, before any remember call, means the scroll state and selection are created
    // fresh each time cards reappear, so the row starts again at the first card.
    if (state.orderCards.isEmpty()) {
        CoreEmptyView(
            title = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_no_orders_yet),
            subtitle = stringResource(R.string.kds_there_are_no_orders_under_the_current_filter_criteria),
            titleColor = Color.White,
            subtitleColor = Color(0xB3FFFFFF)
        )
        return
    }
    val horizontalScrollState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // 底部气泡只高亮当前可视中最左的卡片:拖动 LazyRow 时实时跟随,
    // 点击气泡则用协程把目标卡片滑到最左,同时立即更新选中下标。
    val bottomQueueChips = state.bottomQueueChips
    // Restarts from the leftmost visible card whenever the chip list changes.
    var selectedQueueIndex by remember(bottomQueueChips) { mutableStateOf(horizontalScrollState.firstVisibleItemIndex) }
    // Clamped to the card range; with no cards the range is 0..0. derivedStateOf recomposes
    // readers only when the clamped index changes, not on every scrolled pixel.
    val visibleOrderIndex by remember(horizontalScrollState, state.orderCards.size) {
        derivedStateOf {
            horizontalScrollState.firstVisibleItemIndex
                .coerceIn(0, (state.orderCards.size - 1).coerceAtLeast(0))
        }
    }
    // Any change in the leftmost visible card overwrites a chip-click selection. Clicking chip 5
    // from card 0 highlights 5 at once, then the highlight steps through 1 to 5 as the animation
    // passes those cards. If the row cannot scroll far enough for card 5 to become leftmost, the
    // highlight ends on whichever card ends up first.
    CoreLaunchedEffect(visibleOrderIndex, state.orderCards.size) {
        selectedQueueIndex = visibleOrderIndex
    }
    // Chip and card counts can differ, so the index is clamped to the chip range. With 3 chips an
    // index of 7 becomes 2; with no chips it becomes 0 and the mapping below yields an empty list.
    val bottomQueueSelectedIndex = selectedQueueIndex
        .coerceIn(0, (state.bottomQueueChips.size - 1).coerceAtLeast(0))
    // Copies every chip and marks only the one at the clamped index as selected, recomputed when
    // the chips or the index change.
    val displayedBottomQueueChips = remember(state.bottomQueueChips, bottomQueueSelectedIndex) {
        state.bottomQueueChips.mapIndexed { index, chip ->
            chip.copy(selected = index == bottomQueueSelectedIndex)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(sdp(20))
    ) {
        LazyRow(
            modifier = Modifier.weight(1f),
            state = horizontalScrollState,
            horizontalArrangement = Arrangement.spacedBy(sdp(20))
        ) {
            // Keying by saveableKey keeps each card's composition and the scroll anchor with the
            // same order when orders are added or removed ahead of it. Only the card whose key
            // matches activeCardKey is in multi-select mode, and every card's actions are disabled
            // while an action runs.
            itemsIndexed(
                items = state.orderCards,
                key = { _, card -> card.cardKey.saveableKey }
            ) { index, card ->
                KdsOrderCard(
                    card = card,
                    multiSelectMode = state.orderSelectionState.activeCardKey == card.cardKey,
                    selectedItemIds = state.orderSelectionState.selectedItemIds,
                    actionsEnabled = !state.actionRunning,
                    onSelectAllClick = { onOrderCardDetail(card) },
                    onFooterClick = { onOrderCardAction(card) },
                    onItemClick = { item -> onOrderItemClick(card, item) }
                )
            }
        }
        // The chip index is passed straight to animateScrollToItem, so chip i is expected to stand
        // for orderCards[i].
        KdsBottomQueueBar(
            chips = displayedBottomQueueChips,
            onChipClick = { index ->
                selectedQueueIndex = index
                coroutineScope.launchIsolated {
                    horizontalScrollState.animateScrollToItem(index)
                }
            }
        )
    }
}

/**
 * Preview-only order layout: a plain scrolling Row that composes every card eagerly, with no
 * selection, scroll tracking or callbacks.
 */
@Composable
private fun KdsOrderModePreviewContent(
    state: KdsScreenUiState
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(sdp(20))
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.Top
        ) {
            state.orderCards.forEach { card ->
                KdsOrderCard(
                    card = card
                )
            }
        }
        KdsBottomQueueBar(
            chips = state.bottomQueueChips
        )
    }
}

@Composable
private fun KdsDishModeContent(
    state: KdsScreenUiState,
    pickupActionsEnabled: Boolean
) {
    // Treated as empty only when every column has no cards.
    if (state.dishColumns.none { it.cards.isNotEmpty() }) {
        CoreEmptyView(
            title = stringResource(com.selvero.xyxpos.core.R.string.core_common_no_items),
            subtitle = stringResource(R.string.kds_there_are_no_pending_dishes_under_the_current_filter_conditions),
            titleColor = Color.White,
            subtitleColor = Color(0xB3FFFFFF)
        )
        return
    }
    // 按行交错合并各列的菜品卡片,同一 itemId 只保留第一次出现的卡片
    val orderedItems = remember(state.dishColumns) {
        // Example: columns A = [a1, a2] and B = [b1] give maxSize 2. Row 0 yields a1, b1; row 1
        // yields a2, and B is skipped because getOrNull returns null.
        val maxSize = state.dishColumns.maxOfOrNull { it.cards.size } ?: 0
        buildList<KdsDishCardUiState> {
            val seenItemIds = hashSetOf<Long>()
            for (rowIndex in 0 until maxSize) {
                for (column in state.dishColumns) {
                    val card = column.cards.getOrNull(rowIndex) ?: continue
                    val itemId = card.itemId
                    // add returns false for an id already in the set, so later duplicates are
                    // skipped. Cards with a null itemId are never treated as duplicates.
                    if (itemId != null && !seenItemIds.add(itemId)) {
                        continue
                    }
                    add(card)
                }
            }
        }
    }
    val isPortrait = isPortraitWindow()
    // Two staggered columns in a portrait window, six otherwise.
    val dishGridColumns = if (isPortrait) 2 else 6
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Fixed(dishGridColumns),
        modifier = Modifier.fillMaxSize(),
        verticalItemSpacing = sdp(20),
        horizontalArrangement = Arrangement.spacedBy(sdp(20))
    ) {
        // After de-duplication itemId is unique, so it keys the cell. Cards without an id fall
        // back to a key built from index and orderCode, whose different prefix keeps it from
        // clashing with id keys. Those fallback keys change when earlier cards shift.
        itemsIndexed(
            items = orderedItems,
            key = { index, card -> card.itemId?.let { "dish:$it" } ?: "dish_fallback:$index:${card.orderCode}" }
        ) { index, card ->
            KdsDishCard(
                card = card
            )
        }
    }
}

@Composable
private fun KdsMergedDishModeContent(
    state: KdsScreenUiState,
    pickupActionsEnabled: Boolean,
    onMergedTileClick: (KdsMergedDishTileUiState) -> Unit,
    onMergedDetailAction: (KdsMergedDishDetailPanelUiState) -> Unit
) {
    val mergedDetailPanel = state.mergedDetailPanel
    // Needs both a detail panel and at least one tile, matching hasVisiblePageContent, so the
    // error check and this view agree on what counts as empty.
    if (mergedDetailPanel == null || state.mergedTiles.isEmpty()) {
        CoreEmptyView(
            title = stringResource(R.string.kds_no_items),
            subtitle = stringResource(R.string.kds_there_are_no_dishes_that_can_be_combined_and_displayed),
            titleColor = Color.White,
            subtitleColor = Color(0xB3FFFFFF)
        )
        return
    }
    // The primary pane holds the tile grid and the secondary pane the detail panel, weighted 0.64
    // and 0.4.
    CoreAdaptiveSplitLayout(
        Modifier.fillMaxSize(),
        640f,
        null,
        0.64f,
        secondaryPaneWeight = 0.4f,
        paneSpacing = 20f,
        primaryPane = { paneModifier ->
            LazyVerticalGrid(
                columns = GridCells.Fixed(if (isPortraitWindow()) 2 else 4),
                modifier = paneModifier,
                verticalArrangement = Arrangement.spacedBy(sdp(20)),
                horizontalArrangement = Arrangement.spacedBy(sdp(20))
            ) {
                itemsIndexed(
                    items = state.mergedTiles,
                    key = { index, tile -> tile.groupKey.ifBlank { "merged_fallback:$index" } }
                ) { _, tile ->
                    KdsMergedDishTile(
                        tile = tile,
                        onClick = { onMergedTileClick(tile) }
                    )
                }
            }
        },
        secondaryPane = { paneModifier ->
            KdsMergedDishDetailPanel(
                panel = mergedDetailPanel,
                onFooterClick = { onMergedDetailAction(mergedDetailPanel) },
                modifier = paneModifier,
                enabled = !state.actionRunning,
                pickupManualEnabled = pickupActionsEnabled
            )
        }
    )
}

/**
 * Full screen with sample data for the garnish stage and order view, at a 1440 by 608 canvas;
 * every callback is a no-op.
 */
@Preview(name = "SampleKiosk X1 KDS", showBackground = true, widthDp = 1440, heightDp = 608)
@Composable
private fun KdsOrderScreenPreview() {
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL
    )
    OrderSystemTheme {
        KdsScreen(
            uiState = state,
            onStageTabClick = {},
            onQuickFilterClick = {},
            onViewTabClick = {},
            onServiceFilterClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSearchClear = {},
            onSettingClick = {}
        )
    }
}

/**
 * Shows only the order board through the preview-only layout, on the page background with padding,
 * without the top bar, filters or dialogs.
 */
@Preview(name = "SampleKiosk KDS Order Mode", showBackground = true, widthDp = 1440, heightDp = 608)
@Composable
private fun KdsOrderModeContentPreview() {
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL
    )
    OrderSystemTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(KdsDesignTokens.pageBackground)
                .padding(sdp(20))
        ) {
            KdsOrderModePreviewContent(state = state)
        }
    }
}

/**
 * Full screen with sample data for the garnish stage and the dish view tab.
 */
@Preview(name = "SampleKiosk KDS Dish Mode", showBackground = true, widthDp = 1440, heightDp = 608)
@Composable
private fun KdsDishScreenPreview() {
    OrderSystemTheme {
        val state = KdsPreviewData.buildScreenUiState(
            selectedStage = KdsStageTabType.WAIT_GARNISH,
            selectedView = KdsViewTabType.DISH,
            selectedServiceFilter = KdsServiceFilterType.ALL,
            selectedQuickFilter = KdsQuickFilterType.ALL
        )
        KdsScreen(
            uiState = state,
            onStageTabClick = {},
            onQuickFilterClick = {},
            onViewTabClick = {},
            onServiceFilterClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSearchClear = {},
            onSettingClick = {}
        )
    }
}

/**
 * Sample data for the pass stage with the dish view tab and the dine-in filter; which pageMode
 * this produces is decided by KdsPreviewData.buildScreenUiState.
 */
@Preview(name = "SampleKiosk KDS Merged Dish Mode", showBackground = true, widthDp = 1440, heightDp = 608)
@Composable
private fun KdsMergedDishScreenPreview() {
    OrderSystemTheme {
        val state = KdsPreviewData.buildScreenUiState(
            selectedStage = KdsStageTabType.WAIT_PASS,
            selectedView = KdsViewTabType.DISH,
            selectedServiceFilter = KdsServiceFilterType.DINE_IN,
            selectedQuickFilter = KdsQuickFilterType.ALL
        )
        KdsScreen(
            uiState = state,
            onStageTabClick = {},
            onQuickFilterClick = {},
            onViewTabClick = {},
            onServiceFilterClick = {},
            onSearchClick = {},
            onSearchDraftChange = {},
            onSearchSubmit = {},
            onSearchDismiss = {},
            onSearchClear = {},
            onSettingClick = {}
        )
    }
}
