/*
 * Loads either a shift handover or a daily settlement detail into one uiState and renders it. The
 * page has a header card, the cards of the selected tab, and, only when onSubmit is given, a
 * bottom bar with print, handover and cash drawer controls. The load is keyed on the refresh
 * serial, shift id, scope, business date and the local dataRefreshSerial. A successful cash edit
 * bumps dataRefreshSerial to force a reload. The member balance notices launch
 * SetMemberPolicyAction and hand it the state holders themselves: the uiState holder, the include
 * flag, the saving flag and the same serial.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.rememberCashDrawerAction
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaAction
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeAction
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import java.util.concurrent.CancellationException

/**
 * 交接班详情页：按班次或营业日加载详情，分结账、营业、商品销售三个 Tab 展示；
 * 班次详情底部可勾选打印并确认交班（[onSubmit] 收到是否打印），可开钱箱、修改实交现金；
 * 顶部状态卡可切换会员余额口径或跳转未结账订单。
 */
@Composable
fun ShiftHandoverDetailScreen(
    handoverRefreshSerial: Int,
    shiftId: String? = null,
    canHandover: Boolean,
    submitInProgress: Boolean = false,
    detailScope: ShiftHandoverDetailScope = ShiftHandoverDetailScope.SHIFT,
    dailyBusinessDate: String? = null,
    onSubmit: ((Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val openCashDrawer = rememberCashDrawerAction()
    // The first state is the empty detail with contentReady false, so the tabs and the handover
    // button stay disabled until a load ends. The MutableState holder is kept as its own value
    // because SetMemberPolicyAction needs the holder, not just the current value.
    val loadedRuntimeUiState = remember { mutableStateOf(emptyShiftHandoverDetailUiState.copy(contentReady = false)) }
    var uiState by loadedRuntimeUiState
    // Overwritten with the shop setting on every load. It is passed to the policy action as a
    // holder.
    val includeMemberBalance = remember { mutableStateOf(false) }
    val dataRefreshSerial = remember { mutableIntStateOf(0) }
    // Set before the policy action launches. While it is true, further member balance clicks are
    // ignored.
    val savingMemberPolicy = remember { mutableStateOf(false) }
    var editingHandoverCash by remember { mutableStateOf(false) }
    // Keyed on detailScope, so switching between shift and daily detail resets the tab to
    // CHECKOUT. This keeps DISH_SALES from staying selected in a scope where its tab is not shown.
    var selectedTab by remember(detailScope) { mutableStateOf(ShiftHandoverDetailTab.CHECKOUT) }
    // Null means no sub-tab has been picked yet, and the card then gets the section's first tab or
    // "" when it has none. These three are not keyed, so a pick survives reloads. Example: a
    // stored "B" is still passed on after a reload, even if the new tabs no longer contain it.
    var selectedMetricTab by remember { mutableStateOf<String?>(null) }
    var selectedMemberTab by remember { mutableStateOf<String?>(null) }
    var selectedOperationTab by remember { mutableStateOf<String?>(null) }
    val printPreference = rememberShiftHandoverPrintPreferenceState(defaultEnabled = true)

    // Reloads when the activity bumps the refresh serial, the target shift/date changes, or this
    // screen changed the member balance policy or the handover cash (dataRefreshSerial).
    CoreLaunchedEffect(handoverRefreshSerial, shiftId, detailScope, dailyBusinessDate, dataRefreshSerial.intValue) {
        // Only the refreshing flag changes here. The old content stays on screen until the new
        // state or the error state replaces it.
        uiState = uiState.copy(refreshing = true)
        uiState = try {
            // The setting is read inside the try, so a failed read ends in the error branch just
            // like a failed build.
            includeMemberBalance.value = ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover
            // DAILY builds by business date, which may be null. Every other scope builds by shift
            // id.
            if (detailScope == ShiftHandoverDetailScope.DAILY) {
                buildRuntimeDailySettlementDetailUiState(
                    includeMemberBalance = includeMemberBalance.value,
                    businessDate = dailyBusinessDate,
                )
            } else {
                buildRuntimeShiftHandoverDetailUiState(
                    shiftId = shiftId,
                    includeMemberBalance = includeMemberBalance.value,
                )
            }
        } catch (cause: CancellationException) {
            // Rethrowing cancellation lets a superseded load end without turning into an error
            // state. This catch must stay before the Throwable catch.
            throw cause
        } catch (error: Throwable) {
            CoreLogger.e("ShiftHandover", "交班详情加载失败 shiftId=$shiftId scope=$detailScope", error)
            // The error state keeps the previous content and sets contentReady. That re-enables
            // the tabs and leaves the handover button gated only by canHandover and
            // submitInProgress. A null message becomes an empty string.
            uiState.copy(contentReady = true, refreshing = false, loadErrorMessage = error.message.orEmpty())
        }
    }

    // One snapshot of uiState is used for the rest of this composition, so every card reads the
    // same load.
    val state = uiState
    // Member balance notices switch the shop-wide policy; the unsettled-orders notice opens that list.
    val onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit = { notice ->
        when (notice.actionType) {
            ShiftHandoverNoticeAction.OPEN_UNSETTLED_ORDERS ->
                JumpCenter.jump(context, RouterConfig.unsettledOrderListActivityUri())

            // The click is ignored when no shop token can be captured or when a save is already
            // running. Otherwise the saving flag is set synchronously, before the launch, so a
            // quick second tap is dropped.
            ShiftHandoverNoticeAction.INCLUDE_MEMBER_BALANCE,
            ShiftHandoverNoticeAction.EXCLUDE_MEMBER_BALANCE ->
                ShopDataScope.captureTokenOrNull()?.takeIf { !savingMemberPolicy.value }?.let { token ->
                    savingMemberPolicy.value = true
                    // The runtime scope is read inside the launched block, when the coroutine
                    // starts. included is true only for INCLUDE_MEMBER_BALANCE;
                    // EXCLUDE_MEMBER_BALANCE maps to false. The action is built and invoked in one
                    // expression.
                    scope.launchIsolated {
                        SetMemberPolicyAction(
                            runtimeScope = ShiftHandoverRuntimeCache.currentRuntimeScope(),
                            context = context,
                            token = token,
                            included = notice.actionType == ShiftHandoverNoticeAction.INCLUDE_MEMBER_BALANCE,
                            loadedRuntimeUiState = loadedRuntimeUiState,
                            includeMemberBalance = includeMemberBalance,
                            dataRefreshSerial = dataRefreshSerial,
                            savingMemberPolicy = savingMemberPolicy,
                        )()
                    }
                }

            // A notice without an action type does nothing when clicked.
            null -> Unit
        }
    }
    // Only the shift detail edits the actual handover cash; the daily detail is view-only.
    val onActualInputChange: ((ShiftHandoverFormulaSectionUiState) -> Unit)? =
        if (onSubmit != null && state.shiftId.isNotBlank()) {
            { section -> if (section.footerActionType == ShiftHandoverFormulaAction.EDIT_HANDOVER_CASH) editingHandoverCash = true }
        } else {
            // No edit callback is passed when onSubmit is missing or the loaded shift id is blank,
            // which covers the daily detail and a state that has not loaded yet. When the callback
            // is passed, only a section whose footer action is EDIT_HANDOVER_CASH opens the
            // dialog; other section clicks are ignored.
            null
        }
    // The dialog is composed outside the column for as long as the flag is set. onModified only
    // bumps the serial, which reruns the load; clearing the flag is left to onDismiss.
    if (editingHandoverCash) {
        ShiftHandoverCashEditDialog(
            shiftId = state.shiftId,
            initialAmount = state.handoverCashAmount,
            onDismiss = { editingHandoverCash = false },
            onModified = { dataRefreshSerial.intValue += 1 },
        )
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(shiftHandoverPageBgColor)
    ) {
        // weight(1f) gives the list the height that remains above the bottom bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            // The header is always the first list item. Its tabs stay disabled until contentReady
            // is true.
            item {
                ShiftHandoverDetailHeaderCard(
                    settleUserName = state.settleUserName,
                    periodText = state.periodText,
                    notices = state.notices,
                    tips = state.tips,
                    selectedTab = selectedTab,
                    scope = state.detailScope,
                    onTabSelected = { selectedTab = it },
                    enabled = state.contentReady,
                    onNoticeClick = onNoticeClick,
                )
            }
            // Only the selected tab's items are emitted, so the cards of the other tabs are not
            // composed at all.
            when (selectedTab) {
                ShiftHandoverDetailTab.CHECKOUT -> {
                    item {
                        ShiftHandoverFormulaSectionsCard(
                            sections = state.checkoutSections,
                            onActualInputChange = onActualInputChange,
                        )
                    }
                    // Each checkout table becomes its own list item, in list order; an empty list
                    // adds nothing.
                    state.checkoutTables.forEach { section ->
                        item { ShiftHandoverTableSectionCard(section = section) }
                    }
                }

                ShiftHandoverDetailTab.BUSINESS -> {
                    item { ShiftHandoverBusinessSummaryCard(state = state.businessSummary) }
                    item {
                        ShiftHandoverMetricBoardCard(
                            section = state.businessMetrics,
                            selectedTab = selectedMetricTab ?: state.businessMetrics.tabs.firstOrNull().orEmpty(),
                            onTabSelected = { selectedMetricTab = it },
                        )
                    }
                    item { ShiftHandoverGroupedAmountCard(section = state.discountDetail) }
                    item { ShiftHandoverGroupedAmountCard(section = state.salesComposition) }
                    item {
                        ShiftHandoverMetricBoardCard(
                            section = state.memberSection,
                            selectedTab = selectedMemberTab ?: state.memberSection.tabs.firstOrNull().orEmpty(),
                            onTabSelected = { selectedMemberTab = it },
                        )
                    }
                    item {
                        ShiftHandoverOperationStatsCard(
                            state = state.operationStats,
                            selectedTab = selectedOperationTab ?: state.operationStats.tabs.firstOrNull().orEmpty(),
                            onTabSelected = { selectedOperationTab = it },
                        )
                    }
                }

                ShiftHandoverDetailTab.DISH_SALES -> {
                    // A null dish sales table adds no item, so the tab then shows only the header.
                    state.dishSalesTable?.let { table ->
                        item { ShiftHandoverTableSectionCard(section = table) }
                    }
                }
            }
        }
        // Only the shift detail submits; the daily detail is view-only.
        if (onSubmit != null) {
            // The button needs canHandover, no submit in flight, and a finished load. onSubmit
            // receives the print preference as it is at the moment of the tap.
            ShiftHandoverBottomBar(
                checked = printPreference.enabled,
                onCheckedChange = printPreference::update,
                handoverEnabled = canHandover && !submitInProgress && state.contentReady,
                onHandover = { onSubmit(printPreference.enabled) },
                onOpenDrawer = openCashDrawer,
                modifier = Modifier.padding(horizontal = 16.sdp()),
            )
        }
    }
}
