/*
 * Builds three parts of the handover detail header: a row that pairs the person with the
 * statistics period, a strip that stacks notices above text tips, and a tab row. Each part that
 * takes the detail scope changes only for DAILY. That scope switches the person label and adds the
 * dish sales tab. A null scope is handled like the shift case. Tab clicks pass through an enabled
 * gate before they reach the caller. Notice clicks go straight to the caller's callback.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailScope
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

/**
 * 交班详情头部的人员与统计周期行。日结范围标注为日结人，其余范围标注为交班人；
 * 有人数或名单时附在人名之后，例如“王小明（3）：张三、李四”。
 */
@Composable
internal fun ShiftHandoverCashierBadge(
    settleUserName: String,
    scope: ShiftHandoverDetailScope?,
    periodText: String,
    count: Int? = null,
    labels: List<String> = emptyList(),
) {
    // A null scope counts as non-daily, so the label falls back to the handover person.
    val daily = scope == ShiftHandoverDetailScope.DAILY
    // Only a null count is skipped, so a count of 0 still prints "（0）". With a null count and no
    // labels, the text is just the name.
    val personText = buildString {
        append(settleUserName)
        if (count != null) append("（").append(count).append("）")
        if (labels.isNotEmpty()) append("：").append(labels.joinToString("、"))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(28.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The literal label and the resource id are both picked by the same daily flag, so the two
        // always stay paired.
        ShiftHandoverDetailHeaderItem(
            label = if (daily) "日结人：" else "交班人：",
            labelResId = if (daily) R.string.pos_daily_settlement_person else R.string.pos_successor,
            value = personText
        )
        ShiftHandoverDetailHeaderItem(
            label = "统计周期：",
            labelResId = R.string.pos_statistical_period,
            value = periodText
        )
    }
}

/**
 * 头部提醒条：先列出提醒（带操作的提醒显示操作按钮），再列出说明。
 */
@Composable
internal fun ShiftHandoverNoticeStrip(
    notices: List<ShiftHandoverNoticeUiState>,
    tips: List<ShiftHandoverTextTipUiState>,
    onNoticeClick: (ShiftHandoverNoticeUiState) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.sdp())) {
        // showAction needs both an action type and an enabled action. A notice whose action is
        // disabled is still listed, but it is passed showAction = false.
        notices.forEach { item ->
            ShiftHandoverNoticeItem(
                notice = item,
                showAction = item.actionType != null && item.actionEnabled,
                onActionClick = { onNoticeClick(item) }
            )
        }
        // Tips always come after every notice and get no click handler.
        tips.forEach { item ->
            ShiftHandoverTipItem(item)
        }
    }
}

/**
 * 头部页签行：收款对账、营业统计；日结范围另有菜品销售页签。禁用时点击不切换页签。
 */
@Composable
internal fun ShiftHandoverDetailTabRow(
    selectedTab: ShiftHandoverDetailTab,
    onTabSelected: (ShiftHandoverDetailTab) -> Unit,
    enabled: Boolean = true,
    scope: ShiftHandoverDetailScope? = null,
) {
    // Every tab click goes through this wrapper. While enabled is false the click is dropped, and
    // selectedTab stays as the caller holds it.
    val select: (ShiftHandoverDetailTab) -> Unit = { tab -> if (enabled) onTabSelected(tab) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ShiftHandoverTopTabItem(
            text = stringResource(R.string.pos_payment_reconciliation),
            selected = selectedTab == ShiftHandoverDetailTab.CHECKOUT
        ) { select(ShiftHandoverDetailTab.CHECKOUT) }
        ShiftHandoverTopTabItem(
            text = stringResource(R.string.pos_statistics),
            selected = selectedTab == ShiftHandoverDetailTab.BUSINESS
        ) { select(ShiftHandoverDetailTab.BUSINESS) }
        // The dish sales tab exists only for the DAILY scope. If DISH_SALES is selected under any
        // other scope, none of the shown tabs is marked selected.
        if (scope == ShiftHandoverDetailScope.DAILY) {
            ShiftHandoverTopTabItem(
                text = stringResource(R.string.pos_dishes_sales),
                selected = selectedTab == ShiftHandoverDetailTab.DISH_SALES
            ) { select(ShiftHandoverDetailTab.DISH_SALES) }
        }
    }
}
