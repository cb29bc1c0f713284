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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import java.util.concurrent.CancellationException

/**
 * 交接班详情页：按班次或营业日加载详情，分结账、营业、商品销售三个 Tab 展示；
 * 班次详情底部可勾选打印并确认交班（[onSubmit] 收到是否打印）。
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
    var uiState by remember { mutableStateOf(emptyShiftHandoverDetailUiState.copy(contentReady = false)) }
    var selectedTab by remember(detailScope) { mutableStateOf(ShiftHandoverDetailTab.CHECKOUT) }
    var selectedMetricTab by remember { mutableStateOf<String?>(null) }
    var selectedMemberTab by remember { mutableStateOf<String?>(null) }
    var selectedOperationTab by remember { mutableStateOf<String?>(null) }
    val printPreference = rememberShiftHandoverPrintPreferenceState(defaultEnabled = true)

    // Reloads when the activity bumps the refresh serial or the target shift/date changes.
    CoreLaunchedEffect(handoverRefreshSerial, shiftId, detailScope, dailyBusinessDate) {
        uiState = uiState.copy(refreshing = true)
        uiState = try {
            val includeMemberBalance = ShopOrderFlowSettingsStore.read().includeMemberBalanceInHandover
            if (detailScope == ShiftHandoverDetailScope.DAILY) {
                buildRuntimeDailySettlementDetailUiState(
                    includeMemberBalance = includeMemberBalance,
                    businessDate = dailyBusinessDate,
                )
            } else {
                buildRuntimeShiftHandoverDetailUiState(
                    shiftId = shiftId,
                    includeMemberBalance = includeMemberBalance,
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Throwable) {
            CoreLogger.e("ShiftHandover", "交班详情加载失败 shiftId=$shiftId scope=$detailScope", error)
            uiState.copy(contentReady = true, refreshing = false, loadErrorMessage = error.message.orEmpty())
        }
    }

    val state = uiState
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(shiftHandoverPageBgColor)
    ) {
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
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
                )
            }
            when (selectedTab) {
                ShiftHandoverDetailTab.CHECKOUT -> {
                    item { ShiftHandoverFormulaSectionsCard(sections = state.checkoutSections) }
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
                    state.dishSalesTable?.let { table ->
                        item { ShiftHandoverTableSectionCard(section = table) }
                    }
                }
            }
        }
        // Only the shift detail submits; the daily detail is view-only.
        if (onSubmit != null) {
            ShiftHandoverBottomBar(
                checked = printPreference.enabled,
                onCheckedChange = printPreference::update,
                handoverEnabled = canHandover && !submitInProgress && state.contentReady,
                onHandover = { onSubmit(printPreference.enabled) },
                modifier = Modifier.padding(horizontal = 16.sdp()),
            )
        }
    }
}
