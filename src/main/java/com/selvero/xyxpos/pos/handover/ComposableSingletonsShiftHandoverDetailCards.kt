/*
 * Builds fixed sample screens for the shift-handover detail cards and stores them as two
 * composable lambdas on one object. The first lambda gives the header card a settling user, a time
 * span, two notices, two tips and a selected tab. The second stacks every section card in one
 * padded column. All values are hard-coded strings and every callback is an empty lambda, so tab
 * taps and checkbox changes never alter what is shown.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountDetailItemUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailTab
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverKeyValueMetricUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverMetricBoardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverNoticeUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverOperationStatsUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableRowUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionType
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTableSectionUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverTextTipUiState

/**
 * A Kotlin object is created once, so each lambda below is built a single time and the same
 * instance is returned on every access.
 */
internal object ComposableSingletonsShiftHandoverDetailCards {
    @JvmField
    val detailHeaderCardPreview: @Composable () -> Unit = {
        ShiftHandoverDetailHeaderCard(
            settleUserName = "王小明",
            periodText = "12/02/2026 11:00:00 至 12/02/2026 15:50:00",
            notices = listOf(
                ShiftHandoverNoticeUiState(
                    title = "会员余额消费：",
                    description = "会员余额消费",
                    highlightText = "$9.08 未计入收款",
                    actionText = "改为计入"
                ),
                ShiftHandoverNoticeUiState(
                    title = "当前存在未结算订单：",
                    description = "存在 ",
                    highlightText = "12 笔订单未结算，未计入交班统计-营业数据",
                    actionText = "去结算"
                )
            ),
            tips = listOf(
                ShiftHandoverTextTipUiState(
                    title = "收款对账",
                    content = "统计本班次内收到的全部款项，不区分订单状态。"
                ),
                ShiftHandoverTextTipUiState(
                    title = "营业统计",
                    content = "仅统计已完成结算的订单数据"
                )
            ),
            selectedTab = ShiftHandoverDetailTab.CHECKOUT,
            onTabSelected = {}
        )
    }

    /**
     * Children of this column are spaced 12.sdp() apart. background comes before padding in the
     * chain, so the page color fills the 24.sdp() inset as well as the content. Swapping the two
     * would leave the inset uncolored.
     */
    @JvmField
    val detailPagePreview: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .background(shiftHandoverPageBgColor)
                .padding(24.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp())
        ) {
            // Both cards in this row carry weight(1f), so after the spacing they split the row
            // width equally. Alignment.Top keeps the shorter card pinned to the top instead of
            // centered.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // The three metrics come with two operators, one fewer, and the values form the
                // sum 26.33 = 26.33 + 0.00.
                ShiftHandoverFormulaSectionCard(
                    section = ShiftHandoverFormulaSectionUiState(
                        title = "本班次收款总额",
                        metrics = listOf(
                            ShiftHandoverFormulaMetricUiState("本班次收款总额", "26.33"),
                            ShiftHandoverFormulaMetricUiState("收银员收款", "26.33"),
                            ShiftHandoverFormulaMetricUiState("非收银员收款", "0.00")
                        ),
                        operators = listOf("=", "+")
                    ),
                    modifier = Modifier.weight(1f)
                )
                // This card has the same metric-and-operator shape as the card beside it, here
                // 26.33 = 26.33 - 0.00. It also takes a settled order count passed as the text
                // "20".
                ShiftHandoverBusinessSummaryCard(
                    state = ShiftHandoverBusinessSummaryUiState(
                        title = "已结算营业收入",
                        metrics = listOf(
                            ShiftHandoverFormulaMetricUiState("本班次收款总额", "26.33"),
                            ShiftHandoverFormulaMetricUiState("营业额", "26.33"),
                            ShiftHandoverFormulaMetricUiState("优惠金额", "0.00")
                        ),
                        operators = listOf("=", "-"),
                        settledOrderCountText = "20"
                    ),
                    modifier = Modifier.weight(1f)
                )
            }

            // Each row holds five cells, one per column. emphasizedColumns holds cell indices: 3
            // and 4 are in range for five cells and, counted from zero, point at the two member
            // columns. The last row sets summaryRow and emphasizes only index 3.
            ShiftHandoverTableSectionCard(
                section = ShiftHandoverTableSectionUiState(
                    type = ShiftHandoverTableSectionType.CASHIER_COLLECTION_SUMMARY,
                    title = "收银员收款金额",
                    subtitle = "（不含会员余额支付的收款金额）",
                    columns = listOf("收款方式", "营业收款金额", "营业收款笔数", "会员收款金额", "会员收款笔数"),
                    rows = listOf(
                        ShiftHandoverTableRowUiState(
                            cells = listOf("现金", "196.00", "2", "-", "-"),
                            emphasizedColumns = setOf(3, 4)
                        ),
                        ShiftHandoverTableRowUiState(
                            cells = listOf("Alipay", "510.00", "8", "50.00", "1")
                        ),
                        ShiftHandoverTableRowUiState(
                            cells = listOf("合计", "2167.00", "27", "130.00", "3"),
                            emphasizedColumns = setOf(3),
                            summaryRow = true
                        )
                    )
                )
            )

            // Unlike the row above, only the metric board is weighted. Compose measures the
            // fixed-width 420.sdp() grouped card first and gives the board whatever width is left.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.Top
            ) {
                // The tab labels double as the keys of pages, and selectedTab names one of them,
                // so pages has a list under the initial tab. onTabSelected is empty, so the
                // selection stays on 堂食.
                ShiftHandoverMetricBoardCard(
                    section = ShiftHandoverMetricBoardUiState(
                        title = "营业指标",
                        tabs = listOf("堂食", "外带"),
                        pages = mapOf(
                            "堂食" to listOf(
                                ShiftHandoverKeyValueMetricUiState("营业额 ($)", "1,245.80"),
                                ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "45"),
                                ShiftHandoverKeyValueMetricUiState("营业额（$）", "1,380.50")
                            ),
                            "外带" to listOf(
                                ShiftHandoverKeyValueMetricUiState("营业额 ($)", "325.00"),
                                ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "14"),
                                ShiftHandoverKeyValueMetricUiState("营业额（$）", "340.00")
                            )
                        )
                    ),
                    selectedTab = "堂食",
                    onTabSelected = {},
                    modifier = Modifier.weight(1f)
                )
                // The single group of 200.00 splits into detail items of 50.00 and 150.00, which
                // add up to the group amount. totalText is a separate string and is not computed
                // from the groups here.
                ShiftHandoverGroupedAmountCard(
                    section = ShiftHandoverGroupedAmountSectionUiState(
                        title = "优惠明细",
                        totalText = "2000.00",
                        groups = listOf(
                            ShiftHandoverAmountGroupUiState(
                                title = "手动打折",
                                amountText = "200.00",
                                detailItems = listOf(
                                    ShiftHandoverAmountDetailItemUiState("整单折扣", "50.00"),
                                    ShiftHandoverAmountDetailItemUiState("菜品打折", "150.00")
                                )
                            )
                        )
                    ),
                    modifier = Modifier.width(420.sdp())
                )
            }

            // Two tab labels are given, but pages has a list only under 菜品, the selected tab. Each
            // stat card takes five strings, here a title followed by 数量, 120, 金额 and $1,245.80.
            ShiftHandoverOperationStatsCard(
                state = ShiftHandoverOperationStatsUiState(
                    title = "数据操作统计",
                    tabs = listOf("菜品", "订单"),
                    pages = mapOf(
                        "菜品" to listOf(
                            ShiftHandoverOperationStatCardUiState("赠菜", "数量", "120", "金额", "$1,245.80"),
                            ShiftHandoverOperationStatCardUiState("退菜", "数量", "120", "金额", "$1,245.80"),
                            ShiftHandoverOperationStatCardUiState("菜品手动折扣", "数量", "120", "金额", "$1,245.80")
                        )
                    )
                ),
                selectedTab = "菜品",
                onTabSelected = {}
            )

            // The print-ticket box is shown checked. The check action does nothing here.
            ShiftHandoverBottomBar(
                checked = true,
                onCheckedChange = {}
            )
        }
    }
}
