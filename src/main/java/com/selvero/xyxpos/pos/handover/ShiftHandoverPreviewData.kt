/*
 * Builds two fixed UI state trees for the shift handover feature: one for the shift list screen
 * and one for the handover detail screen. Both are made only of constructor calls and collection
 * builders with literal text, colors and numbers. Nothing here computes or reads data. Amounts,
 * counts and totals are preformatted strings, so any total must be edited by hand to stay
 * consistent with its rows. The detail state is assembled inside a run block whose locals, such as
 * table headers and rows, tab lists and per-tab pages, are wired into the final
 * ShiftHandoverDetailUiState. Tables tie cells to columns by position, and metric boards tie tabs
 * to pages through matching string keys.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.pos.bean.handover.ShiftAlertUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountDetailItemUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverDetailUiState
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
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftInfoCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftProfileUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftSummaryMetricUiState

/**
 * State for the main handover screen. summaryMetrics has three entries and summaryOperators has
 * two, one operator for each gap between adjacent metrics, so it reads as first = second + third.
 * The alert keeps its count in its own highlightText field, between the prefix and suffix text. Of
 * the two session cards, the first sets currentShift and a filled action, and the second leaves
 * currentShift to the constructor's default. Compose's Color takes a 0xAARRGGBB value, so the
 * leading FF makes both status colors fully opaque.
 */
val previewShiftHandoverScreenUiState = ShiftHandoverUiState(
    profile = ShiftProfileUiState(name = "张三", role = "收银员"),
    infoCards = listOf(
        ShiftInfoCardUiState(title = "上班时间", value = "12/02/2026 11:00:00"),
        ShiftInfoCardUiState(title = "交班时间", value = "12/02/2026 15:50:00"),
        ShiftInfoCardUiState(title = "在班时长", value = "4h 50min"),
    ),
    summaryMetrics = listOf(
        ShiftSummaryMetricUiState(title = "班次收款总金额", amountText = "$200.00"),
        ShiftSummaryMetricUiState(title = "收银员收款", amountText = "$200.00"),
        ShiftSummaryMetricUiState(title = "非收银员收款", amountText = "$200.00"),
    ),
    summaryOperators = listOf("=", "+"),
    alert = ShiftAlertUiState(
        prefixText = "未结订单：",
        highlightText = "12",
        suffixText = " 笔未计入交班营业统计",
        actionText = "去结算",
    ),
    sessionCards = listOf(
        ShiftSessionCardUiState(
            shiftId = "preview_current_shift",
            statusText = "未交班",
            statusColor = Color(0xFFF54900),
            amountText = "$200.00",
            starterName = "张三",
            durationText = "4h 50min",
            actionText = "交班",
            actionFilled = true,
            currentShift = true,
        ),
        ShiftSessionCardUiState(
            shiftId = "preview_finished_shift",
            statusText = "已交班",
            statusColor = Color(0xFF13C91B),
            amountText = "$200.00",
            starterName = "王五",
            durationText = "4h 50min",
            actionText = "明细",
            actionFilled = false,
        ),
    ),
)

/**
 * run evaluates the block once, when this top-level property is initialized, and yields its last
 * expression, the ShiftHandoverDetailUiState at the end. The local vals above that call are not
 * visible outside the block. They exist so the final constructor call can refer to headers, rows
 * and pages by name.
 */
val previewShiftHandoverDetailScreenUiState = run {
    // Column titles for the CASHIER_COLLECTION_SUMMARY table. There are five titles, so every row
    // below supplies exactly five cells in the same order, with index 0 holding the payment method
    // and indices 3 and 4 the member amount and count.
    val cashierCollectionHeaders = listOf(
        "收款方式",
        "营业收款金额",
        "营业收款笔数",
        "会员收款金额",
        "会员收款笔数",
    )
    // Rows refer to columns by zero-based index. mutedColumns = setOf(3, 4) covers the two member
    // columns exactly where those cells hold "-". Only the last row sets summaryRow, and it
    // emphasizes column 3, whose value follows from the rows above: 50.00 + 80.00 = 130.00, with
    // counts 1 + 2 = 3. Adding or reordering a header shifts these indices, so mutedColumns and
    // emphasizedColumns must move with it.
    val cashierCollectionRows = listOf(
        ShiftHandoverTableRowUiState(
            cells = listOf("现金", "196.00", "2", "-", "-"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("QRIS", "1.00", "1", "-", "-"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("Alipay", "510.00", "8", "50.00", "1"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("NFC 银行卡", "1180.00", "15", "80.00", "2"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("银行卡记账", "350.00", "3", "-", "-"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("合计", "2167.00", "27", "130.00", "3"),
            emphasizedColumns = setOf(3),
            summaryRow = true,
        ),
    )

    // Six titles for the refund detail table. The last column is the net amount, collected minus
    // refunded, so each row below carries six cells.
    val refundDetailHeaders = listOf(
        "收款方式",
        "收款金额",
        "收款笔数",
        "退款金额",
        "退款笔数",
        "实收金额",
    )
    // Net equals collection minus refund in each row, for example QRIS 560.00 - 50.00 = 510.00 and
    // Alipay 1280.00 - 100.00 = 1180.00. The total row sums each column: 196 + 560 + 1280 + 350 +
    // 120 = 2506.00 and 2 + 8 + 15 + 3 + 2 = 30. Its net, 2506.00 - 150.00 = 2356.00, is the one
    // emphasized cell, at index 5. Rows with a zero refund mute indices 3 and 4, and the two rows
    // with refunds leave them unmuted.
    val refundDetailRows = listOf(
        ShiftHandoverTableRowUiState(
            cells = listOf("现金", "196.00", "2", "0.00", "0", "196.00"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("QRIS", "560.00", "8", "50.00", "1", "510.00"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("Alipay", "1280.00", "15", "100.00", "2", "1180.00"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("NFC 银行卡", "350.00", "3", "0.00", "0", "350.00"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("银行卡记账", "120.00", "2", "0.00", "0", "120.00"),
            mutedColumns = setOf(3, 4),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("合计", "2506.00", "30", "150.00", "3", "2356.00"),
            emphasizedColumns = setOf(5),
            summaryRow = true,
        ),
    )

    // Five titles for the non-cashier table: the payment method, then an amount and count pair for
    // each of two channels. Indices 1 and 3 are therefore the amount columns and 2 and 4 the
    // counts.
    val nonCashierCollectionHeaders = listOf(
        "收款方式",
        "扫码点餐收款金额",
        "扫码点餐收款笔数",
        "KIOSK收款金额",
        "KIOSK收款笔数",
    )
    // No row here is muted, since every cell holds a value. The total row emphasizes both amount
    // columns, 1 and 3. Each of its cells is the column sum: 150.00 + 200.00 = 350.00, 8 + 12 =
    // 20, 80.00 + 120.00 = 200.00 and 4 + 6 = 10.
    val nonCashierCollectionRows = listOf(
        ShiftHandoverTableRowUiState(
            cells = listOf("QRIS", "150.00", "8", "80.00", "4"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("Alipay", "200.00", "12", "120.00", "6"),
        ),
        ShiftHandoverTableRowUiState(
            cells = listOf("合计", "350.00", "20", "200.00", "10"),
            emphasizedColumns = setOf(1, 3),
            summaryRow = true,
        ),
    )

    // Tab order comes from this list. The keys of businessMetrics below repeat these labels
    // exactly, which is what pairs each tab with its page, so renaming a tab here means renaming
    // its key too.
    val businessMetricTabs = listOf("堂食", "外带", "自营外卖", "GrabFood")
    // Pages differ in length: 12 metrics for the first tab and 6, 5 and 5 for the others. The
    // averages follow from the totals and order counts: 1,380.50 / 45 = 30.68 before discount and
    // 1,245.80 / 45 = 27.68 after. Per diner, 1,380.50 / 128 = 10.78 and 1,245.80 / 128 = 9.73.
    // Units sit in the label text, and values are preformatted with thousands separators. mapOf
    // keeps insertion order, matching the tab list.
    val businessMetrics = mapOf(
        "堂食" to listOf(
            ShiftHandoverKeyValueMetricUiState("营业值($)", "1,245.80"),
            ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "45"),
            ShiftHandoverKeyValueMetricUiState("营业额（$）", "1,380.50"),
            ShiftHandoverKeyValueMetricUiState("就餐人数（人）", "128"),
            ShiftHandoverKeyValueMetricUiState("优惠前单均（$）", "30.68"),
            ShiftHandoverKeyValueMetricUiState("优惠后单均（$）", "27.68"),
            ShiftHandoverKeyValueMetricUiState("优惠前人均（$）", "10.78"),
            ShiftHandoverKeyValueMetricUiState("优惠后人均（$）", "9.73"),
            ShiftHandoverKeyValueMetricUiState("开台次数（次）", "38"),
            ShiftHandoverKeyValueMetricUiState("平均就餐时长", "42分钟"),
            ShiftHandoverKeyValueMetricUiState("开台率", "63.33%"),
            ShiftHandoverKeyValueMetricUiState("翻台率", "1.58"),
        ),
        "外带" to listOf(
            ShiftHandoverKeyValueMetricUiState("营业值($)", "325.00"),
            ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "14"),
            ShiftHandoverKeyValueMetricUiState("营业额（$）", "340.00"),
            ShiftHandoverKeyValueMetricUiState("就餐人数（人）", "14"),
            ShiftHandoverKeyValueMetricUiState("优惠前单均（$）", "24.29"),
            ShiftHandoverKeyValueMetricUiState("优惠后单均（$）", "23.21"),
        ),
        "自营外卖" to listOf(
            ShiftHandoverKeyValueMetricUiState("营业值($)", "568.00"),
            ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "16"),
            ShiftHandoverKeyValueMetricUiState("营业额（$）", "615.00"),
            ShiftHandoverKeyValueMetricUiState("优惠前单均（$）", "38.44"),
            ShiftHandoverKeyValueMetricUiState("优惠后单均（$）", "35.50"),
        ),
        "GrabFood" to listOf(
            ShiftHandoverKeyValueMetricUiState("营业值($)", "420.00"),
            ShiftHandoverKeyValueMetricUiState("结算订单数（单）", "9"),
            ShiftHandoverKeyValueMetricUiState("营业额（$）", "468.00"),
            ShiftHandoverKeyValueMetricUiState("优惠前单均（$）", "52.00"),
            ShiftHandoverKeyValueMetricUiState("优惠后单均（$）", "46.67"),
        ),
    )

    // Two tabs whose labels are exactly the keys of memberMetrics below. The second page has only
    // two entries against four on the first.
    val memberMetricTabs = listOf("消费", "充值")
    // Member pages reuse the key-value metric type, so they fit the same
    // ShiftHandoverMetricBoardUiState used for the business metrics.
    val memberMetrics = mapOf(
        "消费" to listOf(
            ShiftHandoverKeyValueMetricUiState("会员消费笔数（笔）", "20"),
            ShiftHandoverKeyValueMetricUiState("会员消费金额", "90,000"),
            ShiftHandoverKeyValueMetricUiState("会员余额消费", "1,380.50"),
            ShiftHandoverKeyValueMetricUiState("退款金额", "200.00"),
        ),
        "充值" to listOf(
            ShiftHandoverKeyValueMetricUiState("充值笔数（笔）", "8"),
            ShiftHandoverKeyValueMetricUiState("充值金额", "4,500"),
        ),
    )

    // Tabs for the operation statistics board. As with the metric boards, each label repeats as a
    // key in operationStats below.
    val operationTabs = listOf("菜品", "订单")
    // Each card pairs a count with an amount, and each value has its own label. This lets the
    // first tab count items while the second counts orders under a different count label. Unlike
    // the key-value metrics, amountValue here carries the dollar sign inside the value text. Both
    // pages hold three cards.
    val operationStats = mapOf(
        "菜品" to listOf(
            ShiftHandoverOperationStatCardUiState(
                title = "赠菜",
                countLabel = "数量",
                countValue = "120",
                amountLabel = "金额",
                amountValue = "$1,245.80",
            ),
            ShiftHandoverOperationStatCardUiState(
                title = "退菜",
                countLabel = "数量",
                countValue = "120",
                amountLabel = "金额",
                amountValue = "$1,245.80",
            ),
            ShiftHandoverOperationStatCardUiState(
                title = "菜品手动折扣",
                countLabel = "数量",
                countValue = "120",
                amountLabel = "金额",
                amountValue = "$1,245.80",
            ),
        ),
        "订单" to listOf(
            ShiftHandoverOperationStatCardUiState(
                title = "整单折扣",
                countLabel = "单数",
                countValue = "18",
                amountLabel = "金额",
                amountValue = "$560.00",
            ),
            ShiftHandoverOperationStatCardUiState(
                title = "整单退款",
                countLabel = "单数",
                countValue = "6",
                amountLabel = "金额",
                amountValue = "$300.00",
            ),
            ShiftHandoverOperationStatCardUiState(
                title = "订单抹零",
                countLabel = "单数",
                countValue = "12",
                amountLabel = "金额",
                amountValue = "$45.00",
            ),
        ),
    )

    // Formula sections read left to right, with one operator between each pair of adjacent
    // metrics, so operators is one shorter than metrics. The first reads 26.33 = 26.33 + 0.00,
    // total = cashier + non-cashier. The cash section reverses the order, 0.00 + 26.33 = 26.33, so
    // its result comes last. businessSummary reads 26.33 = 26.33 - 0.00. Each table section pairs
    // a ShiftHandoverTableSectionType with the headers and rows built above. Amount groups without
    // detailItems, such as both 10.00 groups, leave that argument to its default.
    ShiftHandoverDetailUiState(
        settleUserName = "张三",
        periodText = "12/02/2026 11:00:00 至 12/02/2026 15:50:00",
        notices = listOf(
            ShiftHandoverNoticeUiState(
                title = "会员余额消费：",
                description = "会员余额消费",
                highlightText = "$9.08 未计入收款",
                actionText = "改为计入",
            ),
            ShiftHandoverNoticeUiState(
                title = "当前存在未结算订单：",
                description = "存在 ",
                highlightText = "12 笔订单未结算，未计入交班统计-营业数据",
                actionText = "去结算",
            ),
        ),
        tips = listOf(
            ShiftHandoverTextTipUiState(
                title = "收款对账",
                content = "统计本班次内收到的全部款项，不区分订单状态。其中，交接现金仅统计本台 POS 设备发生的现金交易，显示该设备当前剩余现金金额。",
            ),
            ShiftHandoverTextTipUiState(
                title = "营业统计",
                content = "仅统计已完成结算的订单数据",
            ),
        ),
        checkoutSections = listOf(
            ShiftHandoverFormulaSectionUiState(
                title = "本班次收款总额",
                metrics = listOf(
                    ShiftHandoverFormulaMetricUiState(title = "本班次收款总额", amountText = "26.33"),
                    ShiftHandoverFormulaMetricUiState(title = "收银员收款", amountText = "26.33"),
                    ShiftHandoverFormulaMetricUiState(title = "非收银员收款", amountText = "0.00"),
                ),
                operators = listOf("=", "+"),
            ),
            ShiftHandoverFormulaSectionUiState(
                title = "交接现金",
                suffixText = "(本机)",
                metrics = listOf(
                    ShiftHandoverFormulaMetricUiState(title = "备用金", amountText = "0.00"),
                    ShiftHandoverFormulaMetricUiState(title = "现金收款", amountText = "26.33"),
                    ShiftHandoverFormulaMetricUiState(title = "交接现金", amountText = "26.33"),
                ),
                operators = listOf("+", "="),
                footerActionText = "修改",
            ),
        ),
        checkoutTables = listOf(
            ShiftHandoverTableSectionUiState(
                type = ShiftHandoverTableSectionType.CASHIER_COLLECTION_SUMMARY,
                title = "收银员收款金额",
                subtitle = "（不含会员余额支付的收款金额）",
                columns = cashierCollectionHeaders,
                rows = cashierCollectionRows,
            ),
            ShiftHandoverTableSectionUiState(
                type = ShiftHandoverTableSectionType.CASHIER_COLLECTION_REFUND_DETAILS,
                title = "收银员班次收/退款明细",
                subtitle = "（本班次收款扣减掉退款后金额，退款一律按原收款金额）",
                columns = refundDetailHeaders,
                rows = refundDetailRows,
            ),
            ShiftHandoverTableSectionUiState(
                type = ShiftHandoverTableSectionType.NON_CASHIER_COLLECTION_SUMMARY,
                title = "非收银员收款金额",
                subtitle = "（不含会员余额支付的收款金额）",
                columns = nonCashierCollectionHeaders,
                rows = nonCashierCollectionRows,
            ),
        ),
        businessSummary = ShiftHandoverBusinessSummaryUiState(
            title = "已结算营业收入",
            metrics = listOf(
                ShiftHandoverFormulaMetricUiState(title = "本班次收款总额", amountText = "26.33"),
                ShiftHandoverFormulaMetricUiState(title = "营业额", amountText = "26.33"),
                ShiftHandoverFormulaMetricUiState(title = "优惠金额", amountText = "0.00"),
            ),
            operators = listOf("=", "-"),
            settledOrderCountText = "20",
        ),
        businessMetrics = ShiftHandoverMetricBoardUiState(
            title = "营业指标",
            tabs = businessMetricTabs,
            pages = businessMetrics,
        ),
        discountDetail = ShiftHandoverGroupedAmountSectionUiState(
            title = "优惠明细",
            totalText = "2000.00",
            groups = listOf(
                ShiftHandoverAmountGroupUiState(
                    title = "手动打折",
                    amountText = "200.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "整单折扣", amountText = "50.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "菜品打折", amountText = "150.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "会员卡",
                    amountText = "200.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "会员折扣", amountText = "50.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "会员折让", amountText = "50.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "抹零",
                    amountText = "10.00",
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "店内促销",
                    amountText = "200.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "整单折扣", amountText = "50.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "菜品折扣", amountText = "150.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "外卖",
                    amountText = "200.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "GrabFood", amountText = "50.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "GoFood", amountText = "50.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "免单",
                    amountText = "10.00",
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "自定义记账（计入优惠）",
                    amountText = "200.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "50元代金券", amountText = "50.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "150元代金券", amountText = "150.00"),
                    ),
                ),
            ),
        ),
        salesComposition = ShiftHandoverGroupedAmountSectionUiState(
            title = "营业销售构成",
            totalText = "2000.00",
            groups = listOf(
                ShiftHandoverAmountGroupUiState(
                    title = "菜品销售",
                    amountText = "1000.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "营业额", amountText = "1000.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "优惠金额", amountText = "20.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "优惠占比", amountText = "20%"),
                        ShiftHandoverAmountDetailItemUiState(label = "营业收入", amountText = "80,000.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "服务费",
                    amountText = "5,000.00",
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "税费",
                    amountText = "1000.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "消费税", amountText = "500.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "含糖商品税", amountText = "500.00"),
                    ),
                ),
                ShiftHandoverAmountGroupUiState(
                    title = "附加费",
                    amountText = "5,000.00",
                    detailItems = listOf(
                        ShiftHandoverAmountDetailItemUiState(label = "餐具费", amountText = "2,500.00"),
                        ShiftHandoverAmountDetailItemUiState(label = "纸巾费", amountText = "2,500.00"),
                    ),
                ),
            ),
        ),
        memberSection = ShiftHandoverMetricBoardUiState(
            title = "会员数据",
            tabs = memberMetricTabs,
            pages = memberMetrics,
        ),
        operationStats = ShiftHandoverOperationStatsUiState(
            title = "数据操作统计",
            tabs = operationTabs,
            pages = operationStats,
        ),
    )
}
