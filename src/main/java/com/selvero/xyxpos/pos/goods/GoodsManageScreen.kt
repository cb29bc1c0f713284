/*
 * Shows the goods-management page for the current shop and lets staff change stock limits and
 * enabled status for goods, extras and preparations. GoodsManageScreen reads cached or freshly
 * built GoodsManageRuntimePages and rebuilds them whenever its refresh serial changes.
 * GoodsManageContent shows one tab's page: stock rows on the left and a category-filtered card
 * grid on the right. Its dialogs are driven by nullable target states, and each one opens when its
 * target is set and closes when it is cleared. Every write runs in a coroutine and ends by calling
 * onRefresh, which bumps the serial so the screen reloads from the database.
 */
package com.selvero.xyxpos.pos.goods

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCategorySelectionUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStatusChangeUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageStockRowUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplayPreference
import com.selvero.xyxpos.pos.productdisplay.ProductListDisplaySettingDialog
import com.selvero.xyxpos.pos.productdisplay.rememberProductListDisplayPreferenceState
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 商品管理页：读取（或构建并缓存）当前门店的商品管理页数据，交给 [GoodsManageContent] 展示；
 * [searchKeyword] 来自顶部栏搜索。库存、状态修改后按刷新序号重新读取；未加载完显示加载中，
 * 加载失败且没有任何内容时显示失败原因。
 */
@Composable
fun GoodsManageScreen(searchKeyword: String = "") {
    // The first frame uses whatever the runtime cache already holds for this shop, so a revisit
    // shows data at once; with no cached entry it starts from empty pages, whose contentReady
    // state decides whether the loading view appears.
    var pages by remember {
        mutableStateOf(GoodsManageRuntimeCache.peek(ShopDataScope.currentShopIdOrNull()) ?: GoodsManageRuntimePages.empty())
    }
    // Each increment is a reload request, and it is the only key of the effect below; for example,
    // a stock edit calls onRefresh, which turns 0 into 1 and reruns getOrBuild.
    var refreshSerial by remember { mutableIntStateOf(0) }
    CoreLaunchedEffect(refreshSerial) {
        pages = try {
            GoodsManageRuntimeCache.getOrBuild(ShopDataScope.currentShopIdOrNull())
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Throwable) {
            CoreLogger.e("GoodsManage", "商品管理数据加载失败", error)
            // On failure the cards already on screen are kept, and the page is marked ready and
            // not refreshing so the loading view goes away; the message is kept for the error view
            // or the header.
            pages.copy(contentReady = true, refreshing = false, loadErrorMessage = error.message.orEmpty())
        }
    }
    // The page counts as empty only if every tab has no cards; one tab with cards is enough to
    // show the content with the error text in the header.
    val empty = GoodsManageTab.entries.all { pages.pageOf(it).cards.isEmpty() }
    when {
        !pages.contentReady -> CoreContentLoadingView(modifier = Modifier.fillMaxSize())
        // The full-screen error view replaces the content only when loading failed and there is
        // nothing at all to show.
        !pages.loadErrorMessage.isNullOrBlank() && empty -> CoreEmptyView(
            modifier = Modifier.fillMaxSize(),
            title = stringResource(CoreR.string.core_common_failed_to_load_data),
            subtitle = pages.loadErrorMessage,
        )
        else -> GoodsManageContent(
            pages = pages,
            searchKeyword = searchKeyword,
            onRefresh = { refreshSerial++ },
            displayPreference = rememberProductListDisplayPreferenceState(),
        )
    }
}

/**
 * 商品管理内容：顶部 商品/加料/做法 Tab；左侧为设置了库存的行（点按可修改或删除库存）及清除全部库存
 * （做法 Tab 为全部启用）；右侧为分类栏与卡片网格，按分类与 [searchKeyword] 过滤。
 * 点按已停用的卡片或做法卡片打开启用/停用确认；其余卡片打开操作弹窗：修改库存（多规格商品进入
 * 规格库存弹窗）或移除商品。写库后调用 [onRefresh] 重新读取页面数据。
 */
@Composable
fun GoodsManageContent(
    pages: GoodsManageRuntimePages,
    searchKeyword: String = "",
    onRefresh: () -> Unit = {},
    displayPreference: MutableState<ProductListDisplayPreference> = remember { mutableStateOf(ProductListDisplayPreference()) },
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The remembered multi-spec helper and the coroutine callbacks outlive a single composition,
    // so they go through this updated state to always call the newest onRefresh instead of the one
    // captured when they were created.
    val latestRefresh by rememberUpdatedState(onRefresh)
    val refreshPageState: () -> Unit = { latestRefresh() }
    var tab by remember { mutableStateOf(GoodsManageTab.Goods) }
    val page = pages.pageOf(tab)
    // Keyed on the tab, so switching tabs resets the category to 0 (all) and drops any secondary
    // category.
    var primaryCategoryId by remember(tab) { mutableLongStateOf(0L) }
    var secondaryCategoryId by remember(tab) { mutableStateOf<Long?>(null) }
    // The selection is resolved again only when the chips or either chosen id change; its
    // effective ids drive the card filter below.
    val selection = remember(page.chips, primaryCategoryId, secondaryCategoryId) {
        GoodsManageCategorySelectionUiState.resolve(page.chips, primaryCategoryId, secondaryCategoryId)
    }
    // A keyword searches the whole tab; without one the selected category (0 = all) filters.
    val keyword = searchKeyword.trim()
    // For example, a search of " tea " is trimmed to "tea" and matches a card titled "Milk Tea" in
    // any category; with an empty keyword and category 0, every card on the tab is kept.
    val cards = remember(page, selection, keyword) {
        page.cards.filter { (categoryId, card) ->
            if (keyword.isNotEmpty()) {
                card.title.contains(keyword, ignoreCase = true)
            } else {
                selection.effectiveCategoryId == 0L || categoryId in selection.effectiveFilterCategoryIds
            }
        }.map { it.second }
    }

    var statusTarget by remember { mutableStateOf<GoodsManageStatusChangeUiState?>(null) }
    var cardActionTarget by remember { mutableStateOf<GoodsManageCardUiState?>(null) }
    var actionRow by remember { mutableStateOf<GoodsManageStockRowUiState?>(null) }
    val actionTargetRowId = remember { mutableStateOf<Long?>(null) }
    val deletingInventoryRowId = remember { mutableStateOf<Long?>(null) }
    val inventoryTarget = remember { mutableStateOf<GoodsManageCardUiState?>(null) }
    val inventoryEntity = remember { mutableStateOf<GoodsInventoryEntity?>(null) }
    val inventorySubmitting = remember { mutableStateOf(false) }
    // The helper owns the multi-spec dialog state and is rebuilt only when the context changes; it
    // refreshes the page through latestRefresh after it submits.
    val multiInventory = remember(context) { GoodsManageMultiInventoryContent(context) { latestRefresh() } }
    val clearingInventory = remember { mutableStateOf(false) }
    var confirmClearAll by remember { mutableStateOf(false) }
    var showDisplaySetting by remember { mutableStateOf(false) }

    // The branches are checked in order, so the tab outranks the card flags. On the Ingredient tab
    // everything is INGREDIENT, and a package is PACKAGE even if it carries a specId; a Goods card
    // with specId 12 that is not a package maps to SPEC.
    fun inventoryTargetType(card: GoodsManageCardUiState): GoodsInventoryTargetType = when {
        tab == GoodsManageTab.Ingredient -> GoodsInventoryTargetType.INGREDIENT
        card.isPackage -> GoodsInventoryTargetType.PACKAGE
        card.specId > 0L -> GoodsInventoryTargetType.SPEC
        else -> GoodsInventoryTargetType.GOODS
    }

    // A stock row is its card's row; a goods page row without a card is a specification row.
    fun rowTarget(rowPage: GoodsManagePage, row: GoodsManageStockRowUiState): GoodsManageCardUiState =
        rowPage.cards.firstOrNull { (_, card) -> card.id == row.id && card.title == row.title && row.subtitle == null }?.second
            ?: GoodsManageCardUiState(id = row.id, title = row.subtitle.orEmpty(), specId = row.id, parentGoodsName = row.title)

    // Only packages send an explicit PACKAGE target type; every other card sends null.
    fun statusChangeOf(card: GoodsManageCardUiState) = GoodsManageStatusChangeUiState(
        tab = tab,
        itemIds = listOf(card.id),
        displayName = card.title,
        currentEnabled = card.enabled,
        targetType = GoodsStatusTargetType.PACKAGE.takeIf { card.isPackage },
    )

    // Goods with specifications edit every specification at once; others load their stored setting first.
    fun openInventory(card: GoodsManageCardUiState) {
        // The multi-spec dialog is used only when the goods has specifications and spec rows were
        // actually loaded for it; otherwise the card falls through to the single-target loader.
        val targetType = inventoryTargetType(card)
        if (targetType == GoodsInventoryTargetType.GOODS && card.hasSpecification &&
            !pages.goodsSpecRowsByGoodsId[card.id].isNullOrEmpty()
        ) {
            multiInventory.multiInventoryTarget = card
            return
        }
        // The stored setting is read on the IO dispatcher, and the Result decides whether the
        // dialog opens or a load-failure toast is shown.
        scope.launch {
            withContext(Dispatchers.IO) { GoodsInventoryEntityLoader(targetType, card.id, card).invoke() }
                .onSuccess {
                    // The entity is set before the target because the inventory dialog appears as
                    // soon as inventoryTarget becomes non-null and reads inventoryEntity at that
                    // moment.
                    inventoryEntity.value = it
                    inventoryTarget.value = card
                }
                .onFailure { error ->
                    CoreLogger.w("GoodsInv", "库存读取失败 targetId=${card.id} error=${error.message.orEmpty()}")
                    Toaster.show(context.getString(CoreR.string.core_common_failed_to_load_data))
                }
        }
    }

    // Preparation cards and disabled cards of any tab go straight to the enable/disable
    // confirmation, and only if their status can be toggled; enabled goods and extra cards open
    // the modify/remove dialog.
    val onCardClick: (GoodsManageCardUiState) -> Unit = { card ->
        if (tab == GoodsManageTab.Practice || !card.enabled) {
            if (card.statusToggleEnabled) statusTarget = statusChangeOf(card)
        } else {
            cardActionTarget = card
        }
    }
    // The row dialog shows only while actionTargetRowId equals this row's id, so clearing the id
    // closes it without forgetting which row was chosen.
    val onRowClick: (GoodsManageStockRowUiState) -> Unit = { row ->
        actionRow = row
        actionTargetRowId.value = row.id
    }

    Column(modifier = modifier.fillMaxSize().background(Color(0xFFF5F4F5))) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.sdp(), vertical = 12.sdp()),
            horizontalArrangement = Arrangement.spacedBy(32.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GoodsManageTab.entries.forEach { item ->
                Text(
                    text = stringResource(
                        when (item) {
                            GoodsManageTab.Goods -> CoreR.string.core_common_items
                            GoodsManageTab.Ingredient -> CoreR.string.core_common_extras
                            GoodsManageTab.Practice -> CoreR.string.core_common_preparation
                        },
                    ),
                    color = if (item == tab) Color(0xFFFF5C00) else Color(0xFF6B7280),
                    fontSize = 26.ssp(),
                    fontWeight = if (item == tab) FontWeight.Bold else FontWeight.Medium,
                    modifier = Modifier.clickable { tab = item },
                )
            }
            // When loading failed but some tab still has cards, the failure message is shown in
            // one line beside the tabs.
            pages.loadErrorMessage?.takeIf { it.isNotBlank() }?.let {
                Text(text = it, color = Color(0xFFF8312F), fontSize = 18.ssp(), maxLines = 1)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(start = 16.sdp(), end = 16.sdp(), bottom = 16.sdp()),
            horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            Column(
                modifier = Modifier
                    .width(460.sdp())
                    .fillMaxHeight()
                    .background(Color.White, RoundedCornerShape(10.sdp())),
            ) {
                // The same handler serves both the row tap and its action button, so either one
                // opens the row action dialog.
                val leftPanelItem = GoodsManageLeftPanelItem(page.rows, page, onRowClick, onRowClick)
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    items(page.rows.size) { index -> leftPanelItem(this, index) }
                }
                // This one button clears all stock on the Goods and Extras tabs and enables all
                // preparations on the Preparation tab; it is greyed out and ignores taps while a
                // clear is running.
                Text(
                    text = stringResource(if (tab == GoodsManageTab.Practice) R.string.pos_enable else R.string.pos_clear_all),
                    color = Color.White,
                    fontSize = 22.ssp(),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(16.sdp())
                        .fillMaxWidth()
                        .background(
                            if (clearingInventory.value) Color(0xFFFFB485) else Color(0xFFFF5C00),
                            RoundedCornerShape(40.sdp()),
                        )
                        .clickable(enabled = !clearingInventory.value) { confirmClearAll = true }
                        .padding(vertical = 16.sdp()),
                )
            }
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                GoodsManageCategoryBar(
                    selectionUiState = selection,
                    onPrimaryCategoryClick = {
                        primaryCategoryId = it.id
                        secondaryCategoryId = null
                    },
                    onSecondaryCategoryClick = { secondaryCategoryId = it.id },
                    onDisplaySettingClick = { showDisplaySetting = true },
                )
                // The preference may hold 0 or a negative column count, so it is raised to 1
                // because a fixed grid needs at least one column.
                val columns = displayPreference.value.columns.coerceAtLeast(1)
                GoodsManageDeferredGrid {
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(vertical = 12.sdp()),
                        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                        verticalArrangement = Arrangement.spacedBy(12.sdp()),
                    ) {
                        // Goods and package ids come from different tables, so the kind is part of the key.
                        items(cards, key = { "${it.isPackage}-${it.id}" }) { card ->
                            GoodsManageCard(
                                card = card,
                                showImage = tab == GoodsManageTab.Practice || displayPreference.value.showImage,
                                size = columns,
                                onClick = onCardClick,
                            )
                        }
                    }
                }
            }
        }
    }

    // Removing a card goes through the same status confirmation used to disable it, and nothing
    // happens if its status cannot be toggled.
    cardActionTarget?.let { card ->
        GoodsManageRowActionDialog(
            onModify = {
                cardActionTarget = null
                openInventory(card)
            },
            onDelete = {
                cardActionTarget = null
                if (card.statusToggleEnabled) statusTarget = statusChangeOf(card)
            },
            onDismiss = { cardActionTarget = null },
        )
    }
    // Modify clears only the row id, which closes this dialog before the inventory editor opens
    // for the card matched to the row.
    actionRow?.takeIf { actionTargetRowId.value == it.id }?.let { row ->
        GoodsManageRowActionDialog(
            onModify = {
                actionTargetRowId.value = null
                openInventory(rowTarget(page, row))
            },
            onDelete = {
                if (deletingInventoryRowId.value == null) {
                    // The row is marked as deleting before the coroutine starts, so a second tap
                    // on delete is ignored while the first request is in flight.
                    deletingInventoryRowId.value = row.id
                    val target = rowTarget(page, row)
                    // The target type is worked out from the tab at tap time; the spec id is
                    // passed only when it is positive.
                    val targetType = inventoryTargetType(target)
                    scope.launch {
                        deleteGoodsInventory(
                            targetType = targetType,
                            rowId = target.id,
                            specId = target.specId.takeIf { it > 0L },
                            refreshPageState = refreshPageState,
                            deleteStartedAt = SystemClock.elapsedRealtime(),
                            actionTargetRowIdState = actionTargetRowId,
                            deletingInventoryRowIdState = deletingInventoryRowId,
                            context = context,
                        )
                    }
                }
            },
            onDismiss = { actionTargetRowId.value = null },
        )
    }
    // Confirm hands off to beginGoodsManageStatusChange, which is given one callback to close the
    // dialog and another to start the background status write that refreshes the page.
    statusTarget?.let { request ->
        GoodsManageStatusChangeDialog(
            tab = request.tab,
            goodsName = request.displayName,
            newIsPublish = request.currentEnabled,
            onDismiss = { statusTarget = null },
            onConfirm = {
                beginGoodsManageStatusChange(
                    dismissDialog = { statusTarget = null },
                    submitInBackground = {
                        scope.launch { handleGoodsManageStatusChange(refreshPageState, request, context) }
                    },
                )
            },
        )
    }
    // The title joins the parent goods name and the spec name when both exist, and the unit loses
    // a leading slash, so "/cup" is shown as "cup"; weighed dishes may enter decimal counts.
    inventoryTarget.value?.let { target ->
        GoodsManageInventoryDialog(
            goodsName = listOfNotNull(target.parentGoodsName, target.title).joinToString(" "),
            goodsUnit = target.unitText.orEmpty().removePrefix("/"),
            entity = inventoryEntity.value,
            isBusy = inventorySubmitting.value,
            allowDecimal = target.weightDishes,
            onDismiss = { inventoryTarget.value = null },
            onConfirm = { count, daily, remain, mode ->
                inventorySubmitting.value = true
                val targetType = inventoryTargetType(target)
                scope.launch {
                    GoodsInventoryConfirmAction(
                        targetType = targetType,
                        targetId = target.id,
                        target = target,
                        count = count,
                        daily = daily,
                        remain = remain,
                        mode = mode,
                        dbEntity = inventoryEntity,
                        refreshPageState = refreshPageState,
                        inventorySubmitting = inventorySubmitting,
                        inventoryTarget = inventoryTarget,
                        context = context,
                    ).invoke()
                }
            },
        )
    }
    // The dialog rows come from the spec rows loaded for the chosen goods id, and the dialog is
    // locked while the helper's submit is running.
    multiInventory.multiInventoryTarget?.let { target ->
        GoodsManageMultiInventoryDialog(
            goodsName = target.title,
            rows = pages.goodsSpecRowsByGoodsId[target.id].orEmpty(),
            isLocked = multiInventory.multiInventorySubmitting,
            priceText = target.priceText,
            originalPriceText = target.originalPriceText,
            discountRate = target.discountRate,
            onDismiss = { multiInventory.multiInventoryTarget = null },
            onConfirm = { rows ->
                multiInventory.multiInventorySubmitting = true
                scope.launch { multiInventory.multiInventorySubmitAction(rows, target) }
            },
        )
    }
    // The dialog text follows the tab: enabling preparations on the Preparation tab, and the
    // unlimited-stock notice on the others.
    if (confirmClearAll) {
        val practice = tab == GoodsManageTab.Practice
        GoodsManageClearConfirmDialog(
            title = stringResource(if (practice) R.string.pos_enable else R.string.pos_clear_all),
            message = stringResource(if (practice) R.string.pos_enable_this_preparation else R.string.pos_current_rules_unlimited),
            onDismiss = { confirmClearAll = false },
            onConfirm = {
                confirmClearAll = false
                if (!clearingInventory.value) {
                    clearingInventory.value = true
                    // The tab is captured before launching so that switching tabs while the
                    // coroutine runs does not change what is cleared.
                    val clearTab = tab
                    scope.launch {
                        // The goods and extra rows are mapped to their cards across both tabs,
                        // together with the ids of disabled preparations, and clearAllGoods
                        // receives the captured tab and all three lists.
                        clearAllGoods(
                            clickFlow = CoreFlowTrace.start("goods.clear_all", "tab=${clearTab.name}"),
                            tab = clearTab,
                            goodsToClear = pages.goods.rows.map { rowTarget(pages.goods, it) },
                            refreshPageState = refreshPageState,
                            ingredientsToClear = pages.ingredient.rows.map { rowTarget(pages.ingredient, it) },
                            practicesToEnable = pages.practice.cards.map { it.second }.filter { !it.enabled }.map { it.id },
                            clearingInventory = clearingInventory,
                            context = context,
                        )
                    }
                }
            },
        )
    }
    // A confirmed preference is applied to the shared state at once, so the grid columns and
    // images update, and it is also saved through saveProductListDisplayPreference.
    if (showDisplaySetting) {
        ProductListDisplaySettingDialog(
            initialPreference = displayPreference.value,
            onDismiss = { showDisplaySetting = false },
            onConfirm = { preference ->
                displayPreference.value = preference
                saveProductListDisplayPreference(context, preference)
                showDisplaySetting = false
            },
        )
    }
}
