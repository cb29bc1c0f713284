package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

/**
 * Draws the header card of the shift handover detail: the person and period
 * rows, the notice list, the tip list and the tab row at its foot.
 */
@Composable
private fun ShiftHandoverDetailHeaderCard(
    notices: List<ShiftHandoverNoticeUiState>,
    tips: List<ShiftHandoverTextTipUiState>,
    scope: ShiftHandoverDetailScope,
    personName: String,
    periodResId: Int?,
    defaultPeriod: String,
    periodArgs: List<String>,
    highlightNotices: Boolean,
    onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit,
    selectedTab: ShiftHandoverDetailTab,
    onTabSelected: (ShiftHandoverDetailTab) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 32.sdp(), top = 32.sdp(), end = 32.sdp(), bottom = 20.sdp())
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // DAILY scope labels the person as the daily settlement person; every other scope
            // labels them as the handover person.
            ShiftHandoverDetailHeaderItem(
                titlePrefix = if (scope == ShiftHandoverDetailScope.DAILY) "日结人：" else "交班人：",
                labelResId = if (scope == ShiftHandoverDetailScope.DAILY) R.string.pos_daily_settlement_person else R.string.pos_successor,
                value = personName
            )
            // When periodResId is null the plain defaultPeriod is shown; otherwise periodArgs fill
            // the resource's format arguments in list order.
            ShiftHandoverDetailHeaderItem(
                titlePrefix = "统计周期：",
                labelResId = R.string.pos_statistical_period,
                value = periodResId?.let { stringResource(it, *periodArgs.toTypedArray()) } ?: defaultPeriod
            )
        }

        // These fixed spacers are drawn even when the notice or tip list is empty, so the tab row
        // keeps its place.
        Spacer(modifier = Modifier.height(40.sdp()))
        notices.forEachIndexed { index, item ->
            ShiftHandoverNoticeItem(item, highlightNotices) { onNoticeClick(item) }
            // A gap goes only between notices, never after the last one, so the fixed spacer below
            // sets the distance to the tips.
            if (index != notices.lastIndex) Spacer(modifier = Modifier.height(16.sdp()))
        }

        Spacer(modifier = Modifier.height(26.sdp()))
        tips.forEachIndexed { index, item ->
            ShiftHandoverTipItem(item)
            // As with notices, no trailing gap after the last tip.
            if (index != tips.lastIndex) Spacer(modifier = Modifier.height(16.sdp()))
        }

        Spacer(modifier = Modifier.height(34.sdp()))
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ShiftHandoverTopTabItem(
                text = stringResource(R.string.pos_payment_reconciliation),
                selected = selectedTab == ShiftHandoverDetailTab.CHECKOUT
            ) { onTabSelected(ShiftHandoverDetailTab.CHECKOUT) }
            ShiftHandoverTopTabItem(
                text = stringResource(R.string.pos_statistics),
                selected = selectedTab == ShiftHandoverDetailTab.BUSINESS
            ) { onTabSelected(ShiftHandoverDetailTab.BUSINESS) }
            // Only the DAILY scope gets the dish sales tab; every other scope shows just the
            // checkout and business tabs.
            if (scope == ShiftHandoverDetailScope.DAILY) {
                ShiftHandoverTopTabItem(
                    text = stringResource(R.string.pos_dishes_sales),
                    selected = selectedTab == ShiftHandoverDetailTab.DISH_SALES
                ) { onTabSelected(ShiftHandoverDetailTab.DISH_SALES) }
            }
        }
    }
}
