/*
 * Shows the daily settlement overview for one business date, loaded as a
 * DailySettlementOverviewUiState through a replaceable suspend loader. Until a state exists it
 * shows a loading view, or a failure view once a load has failed. After that it lays out two
 * panes. The left pane holds the profile, the period start and end, and a date card that opens a
 * history dialog. The right pane holds the first checkout section's metrics, the unsettled-order
 * notices and a detail button. The load runs again when the requested date, this shop's handover
 * data revision or the order-flow settings revision changes. Date picks and detail requests go
 * back to the caller through callbacks.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.DailySettlementOverviewUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeAction
import com.selvero.xyxpos.pos.bean.handover.ShiftInfoCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSummaryMetricUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import java.util.concurrent.CancellationException

@Composable
fun DailySettlementOverviewScreen(
    businessDate: String?,
    onBusinessDateChanged: (String) -> Unit,
    onDetailRequest: (String) -> Unit,
    loadOverview: suspend (String?) -> DailySettlementOverviewUiState = ::loadDailySettlementOverview
) {
    val context = LocalContext.current
    // Read once per composition. When this is null, dataChangeRevision stays null, so handover
    // data changes for a shop never restart the load.
    val runtimeScope = remember { ShiftHandoverRuntimeCache.currentRuntimeScope() }
    val dataChangeRevisionByShop by HandoverDataChangeStore.revisionByShopState
        .collectAsStateWithLifecycle()
    val shopFlowSettingsRevision by ShopOrderFlowSettingsStore.revisionState
        .collectAsStateWithLifecycle()
    // A shop missing from the revision map also gives null, which acts the same as having no
    // revision.
    val dataChangeRevision = runtimeScope?.let { dataChangeRevisionByShop[it.shopId] }
    // Not keyed on businessDate, so after a date change the old overview stays on screen until the
    // new load finishes. hasError, below, is reset for each new date.
    var overview by remember { mutableStateOf<DailySettlementOverviewUiState?>(null) }
    var hasError by remember(businessDate) { mutableStateOf(false) }
    var showHistoryDialog by remember { mutableStateOf(false) }

    // When any key changes, the running load is cancelled and a new one starts. Overlapping loads
    // therefore never both write to overview.
    CoreLaunchedEffect(businessDate, dataChangeRevision, shopFlowSettingsRevision) {
        try {
            overview = loadOverview(businessDate)
            hasError = false
        } catch (throwable: Throwable) {
            // Cancellation from a key change or from leaving composition is rethrown, so it is
            // neither logged nor shown as a load failure.
            if (throwable is CancellationException) throw throwable

            CoreLogger.e(
                "DailySettlement",
                "日结总览加载失败 businessDate=$businessDate",
                throwable
            )
            // The flag only matters while overview is null. If an earlier overview exists, a
            // failed reload keeps showing that older data.
            hasError = true
        }
    }

    // Copied into a local val so the null check below smart-casts it for the rest of the body.
    val uiState = overview
    if (uiState == null) {
        if (hasError) {
            CoreEmptyView(
                modifier = Modifier.fillMaxSize(),
                title = stringResource(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_data)
            )
        } else {
            CoreContentLoadingView(modifier = Modifier.fillMaxSize())
        }
        // Returns early, so neither the layout nor the history dialog is composed until a state
        // has loaded.
        return
    }

    // Start and end times are taken from periodArguments at index 0 and 1, and a missing entry
    // shows as an empty string. The date card reverses the dash-separated parts of businessDate,
    // so "YYYY-MM-DD" becomes "DD/MM/YYYY".
    CoreAdaptiveSplitLayout(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = 24.sdp(),
                end = 24.sdp(),
                bottom = 24.sdp()
            ),
        primaryPaneMinWidth = 600f,
        null,
        primaryPaneWeight = 0.325f,
        secondaryPaneWeight = 0.35f,
        paneSpacing = 26f,
        primaryPane = { paneModifier ->
            val periodArguments = uiState.detail.periodArguments
            ShiftLeftPanel(
                profile = uiState.profile,
                infoCards = listOf(
                    ShiftInfoCardUiState(
                        "",
                        value = periodArguments.getOrElse(index = 0, defaultValue = { "" }),
                        titleResId = R.string.pos_daily_settlement_start_time
                    ),
                    ShiftInfoCardUiState(
                        "",
                        value = periodArguments.getOrElse(index = 1, defaultValue = { "" }),
                        titleResId = R.string.pos_daily_settlement_end_time
                    )
                ),
                modifier = paneModifier,
                extraSections = {
                    DailySettlementDateCard(
                        date = uiState.businessDate
                            .split('-')
                            .reversed()
                            .joinToString(separator = "/"),
                        onClick = { showHistoryDialog = true }
                    )
                }
            )
        },
        secondaryPane = { paneModifier ->
            Column(
                modifier = paneModifier,
                verticalArrangement = Arrangement.spacedBy(space = 20.sdp())
            ) {
                // Only the first checkout section is shown, and nothing is drawn if the list is
                // empty. A numeric amount is formatted as money; when there is none, the metric's
                // own amountText is used.
                val checkoutSection = uiState.detail.checkoutSections.firstOrNull()
                checkoutSection?.let { section ->
                    ShiftSummaryCard(
                        metrics = section.metrics.map { metric ->
                            ShiftSummaryMetricUiState(
                                title = metric.title,
                                amountText = metric.amount?.let { CoreMoneyFormatter.format(it) } ?: metric.amountText,
                                titleResId = metric.titleResId
                            )
                        },
                        operators = section.operators
                    )
                }
                // Takes all height left in the pane after the summary card.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    shape = RoundedCornerShape(10.sdp()),
                    color = Color(0xFFF4F4F5)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(all = 20.sdp()),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The weighted, scrolling notice list absorbs overflow, so the detail
                        // button below stays pinned at the bottom of the panel.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                        ) {
                            // Only notices that lead to the unsettled order list are shown here
                            uiState.detail.notices
                                .filter { it.actionType == ShiftHandoverNoticeAction.OPEN_UNSETTLED_ORDERS }
                                .forEach { notice ->
                                    ShiftHandoverNoticeItem(notice, true) {
                                        // Every notice kept by the filter opens the same unsettled
                                        // order list.
                                        JumpCenter.jump(context, RouterConfig.unsettledOrderListActivityUri())
                                    }
                                }
                        }
                        // Disabled while a newly requested date is still loading. In that state
                        // the stale overview's date differs from businessDate, and a request would
                        // name the wrong day.
                        Button(
                            onClick = { onDetailRequest(uiState.businessDate) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 72.sdpAtLeast(48f)),
                            enabled = businessDate == null || businessDate == uiState.businessDate,
                            shape = RoundedCornerShape(size = 40.sdp()),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF5C00)
                            ),
                            contentPadding = CoreButtonDefaults.contentPadding()
                        ) {
                            Text(text = stringResource(id = R.string.pos_daily_settlement_detail))
                        }
                    }
                }
            }
        }
    )

    // Both dismissing and choosing a date close the dialog. A chosen date is only forwarded to the
    // caller; the screen reloads only once the caller passes that date back as businessDate.
    if (showHistoryDialog) {
        DailySettlementHistoryDialog(
            uiState.businessDate,
            { showHistoryDialog = false }
        ) { date ->
            showHistoryDialog = false
            onBusinessDateChanged(date)
        }
    }
}
