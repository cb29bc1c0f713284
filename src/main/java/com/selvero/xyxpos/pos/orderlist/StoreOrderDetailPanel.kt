/*
 * Renders the right-hand detail view of a store order as a white panel with only its start corners
 * rounded. The panel stacks a title header, order number and status, date lines, an items section
 * header with a summary, then either a scrolling list of dish lines or an empty view.
 * StoreOrderDetailPanel reads one StoreOrderDetailUiState and hands each dish to
 * StoreOrderDishLine, which greys out and strikes through lines whose approval is inactive.
 * Wherever a resource ID is present it takes priority and the plain string is the fallback.
 * previewStoreOrderDetail supplies sample data for the Compose preview at the end.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.order.OrderApprovalStatus
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R as PosR
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDishLineUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoDetailRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderLogUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.order.OrderApprovalReasonText

/**
 * Lays out the whole detail panel from a single UI state, with fixed header content above a list
 * that takes all remaining height; the caller's modifier gets fillMaxHeight appended, so the panel
 * always stretches vertically.
 */
@Composable
fun StoreOrderDetailPanel(
    order: StoreOrderDetailUiState,
    modifier: Modifier = Modifier,
) {
    // Only topStart and bottomStart get a 10 sdp radius, so the end edge stays square.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(topStart = 10.sdp(), bottomStart = 10.sdp()),
        color = Color.White,
    ) {
        Column {
            // The order title is inserted into a format string rather than shown alone.
            StoreOrderDetailTitleHeader(stringResource(R.string.core_dynamic_order_details_format, order.title))
            Column(
                modifier = Modifier.padding(start = 24.sdp(), top = 14.sdp(), end = 24.sdp(), bottom = 14.sdp()),
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Giving the order number weight(1f) lets it take all spare width, which
                    // pushes the status label to the end edge at its natural width; a long order
                    // number shrinks its own space rather than the status.
                    Text(
                        text = stringResource(CoreR.string.print_order_no_format, order.orderNo),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF19191C),
                        fontSize = 22.ssp(),
                        fontWeight = FontWeight.Medium,
                    )
                    // Both the label resource and the text colour come from the status value, so
                    // each status shows its own wording and colour.
                    Text(
                        text = stringResource(order.status.labelResId),
                        modifier = Modifier.padding(start = 24.sdp()),
                        color = order.status.color,
                        fontSize = 22.ssp(),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                    )
                }
                StoreOrderMetaLine(PosR.string.pos_ui_business_date, order.businessDate)
                StoreOrderMetaLine(PosR.string.pos_ui_order_time, order.orderTime)
                // The settlement line only appears when settlementTime is non-null, so an order
                // without it shows just the business date and order time.
                order.settlementTime?.let { StoreOrderMetaLine(PosR.string.pos_ui_settlement_time, it) }
            }

            StoreOrderSectionHeader(PosR.string.pos_ui_items)
            // When dishSummaryResId is set, the string is formatted with dishSummaryArguments
            // spread as varargs; when it is null, dishSummaryText is shown as is, which is the
            // path the preview data takes.
            Text(
                text = order.dishSummaryResId?.let { stringResource(it, *order.dishSummaryArguments.toTypedArray()) }
                    ?: order.dishSummaryText,
                modifier = Modifier.padding(start = 24.sdp(), top = 10.sdp(), bottom = 8.sdp()),
                color = Color(0xFF19191C),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium,
            )
            // With no dishes, the empty view takes weight(1f) so it fills the space under the
            // summary instead of collapsing to its content height.
            if (order.dishes.isEmpty()) {
                CoreEmptyView(
                    modifier = Modifier.fillMaxSize().weight(1f),
                    title = stringResource(CoreR.string.core_common_no_items),
                    subtitle = stringResource(PosR.string.pos_ui_no_item_details),
                )
            } else {
                // weight(1f) confines scrolling to the dish list, while the title, order info and
                // section header stay fixed above it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 24.sdp()),
                    verticalArrangement = Arrangement.spacedBy(12.sdp()),
                ) {
                    // A fallback key contains the index, so if the list is reordered, those items
                    // get new keys and lose any item state Compose was keeping for them, unlike
                    // items with a real itemKey.
                    itemsIndexed(
                        items = order.dishes,
                        // Blank item keys fall back to index and name so keys stay unique.
                        key = { index, dish -> dish.itemKey.ifBlank { "dish_fallback:$index:${dish.name}" } },
                    ) { _, dish ->
                        StoreOrderDishLine(dish)
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed 84 sdp tall block: the text row takes weight(1f), which is all of that height
 * except the 1 sdp divider drawn below it.
 */
@Composable
private fun StoreOrderDetailTitleHeader(title: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.sdp())
            .background(Color.White),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 24.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = Color(0xFF19191C),
                fontSize = 28.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
        }
        // This Spacer acts as the grey divider line under the title.
        Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(Color(0xFFD9D9D9)),
        )
    }
}

/**
 * Public section band with a fixed 64 sdp height and a light background. The caller's modifier
 * comes first in the chain, so size or padding passed in is applied before the fixed width, height
 * and background.
 */
@Composable
fun StoreOrderSectionHeader(
    titleResId: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(64.sdp())
            .background(Color(0xFFFFF7EC))
            .padding(horizontal = 24.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(titleResId),
            color = Color(0xFF19191C),
            fontSize = 24.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Label and value sit side by side with no spacer between them, so any separator or gap has to
 * come from the label string itself.
 */
@Composable
private fun StoreOrderMetaLine(
    labelResId: Int,
    value: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(labelResId),
            color = Color(0xFF6A7282),
            fontSize = 20.ssp(),
        )
        Text(
            text = value,
            color = Color(0xFF6A7282),
            fontSize = 20.ssp(),
        )
    }
}

/**
 * Draws one dish row: an optional tag badge, the name, quantity and price on one line, followed by
 * its detail lines and, for refused approvals, a reason. isApprovalInactive switches the whole row
 * to muted colours, a grey background and strike-through.
 */
@Composable
internal fun StoreOrderDishLine(state: StoreOrderDishLineUiState) {
    // These values are derived once and shared by the name, quantity, price and detail texts, so
    // one flag restyles the whole row consistently.
    val inactiveApproval = state.isApprovalInactive
    val nameColor = if (inactiveApproval) Color(0xFF626B78) else Color(0xFF19191C)
    val detailColor = if (inactiveApproval) Color(0xFF8A909B) else Color(0xFF6A7282)
    val strike = if (inactiveApproval) TextDecoration.LineThrough else null
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (inactiveApproval) Color(0xFFF0F1F6) else Color.Transparent),
        verticalArrangement = Arrangement.spacedBy(4.sdp()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The badge is shown only when refundedTag is non-null. Its text then prefers
            // refundedTagResId, so a resource ID alone without a tag string never shows a badge.
            state.refundedTag?.let { tag ->
                Surface(
                    shape = RoundedCornerShape(2.sdp()),
                    color = Color(0xFFD9D9D9),
                ) {
                    Text(
                        text = state.refundedTagResId?.let { stringResource(it) } ?: tag,
                        modifier = Modifier.padding(horizontal = 4.sdp(), vertical = 2.sdp()),
                        color = Color.Black,
                        fontSize = 20.ssp(),
                    )
                }
                // The 8 sdp gap sits inside the let block, so it is added only when the badge is
                // shown.
                Spacer(Modifier.width(8.sdp()))
            }
            // The name takes the remaining width through weight(1f) and shrinks from 20 ssp toward
            // 16 ssp, but never below 8, before falling back to ellipsis on its single line;
            // nameResId overrides name when present.
            CoreAutoSizeText(
                text = state.nameResId?.let { stringResource(it) } ?: state.name,
                modifier = Modifier.weight(1f),
                color = nameColor,
                maxFontSize = 20.ssp(),
                minFontSize = 16.sspAtLeast(8f),
                fontWeight = FontWeight.Medium,
                textDecoration = strike,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Quantity uses its own light grey normally, and switches to the shared muted detail
            // colour only when approval is inactive.
            Text(
                text = state.quantityText,
                color = if (inactiveApproval) detailColor else Color(0xFF9C9C9C),
                fontSize = 20.ssp(),
                textDecoration = strike,
            )
            // This fixed gap keeps the price column apart from the quantity, however long the name
            // is.
            Spacer(Modifier.width(36.sdp()))
            Column(horizontalAlignment = Alignment.End) {
                // An original price is drawn smaller and struck through above the current price,
                // and only when originalPriceText is non-null.
                state.originalPriceText?.let { originalPrice ->
                    Text(
                        text = originalPrice,
                        color = Color(0xFF9C9C9C),
                        fontSize = 16.ssp(),
                        textDecoration = TextDecoration.LineThrough,
                    )
                }
                // Colour precedence: an inactive approval wins over a discount. For example, an
                // inactive line with an original price still gets the muted colour, though its
                // weight stays SemiBold because weight checks only originalPriceText.
                Text(
                    text = state.priceText,
                    color = when {
                        inactiveApproval -> detailColor
                        state.originalPriceText != null -> Color(0xFFFF5C00)
                        else -> Color(0xFF9C9C9C)
                    },
                    fontSize = 20.ssp(),
                    fontWeight = if (state.originalPriceText != null) FontWeight.SemiBold else FontWeight.Normal,
                    textDecoration = strike,
                )
            }
        }
        state.detailLines.forEachIndexed { index, line ->
            val detailArg = state.detailLineArguments.getOrNull(index)
            // An argument is used only when a resource ID exists at the same index; otherwise the
            // plain line wins and the argument is ignored.
            val detailResId = state.detailLineResIds.getOrNull(index)
            val detailText = detailResId?.let { resId ->
                if (detailArg == null) stringResource(resId) else stringResource(resId, detailArg)
            } ?: line
            Text(
                text = detailText,
                color = detailColor,
                fontSize = 20.ssp(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The approval reason appears only for REFUSE, and not for any other approval status.
        if (state.approvalStatus == OrderApprovalStatus.REFUSE) {
            OrderApprovalReasonText(state.approvalReason)
        }
    }
}

/**
 * Sample order used by the preview. It includes a dish with four detail lines, dishes with no
 * details, one with a refunded tag, and enough items for the list to scroll. Because it sets no
 * summary resource ID, the summary shows dishSummaryText as given.
 */
fun previewStoreOrderDetail() = StoreOrderDetailUiState(
    id = 1L,
    title = "2 IND LT-1",
    orderNo = "873591264008347951001004",
    businessDate = "12/02/2026",
    orderTime = "12/02/2026 15:50",
    settlementTime = "12/02/2026 16:50",
    status = StoreOrderStatus.SETTLE,
    dishSummaryText = "共 18 项，合计 $325.00",
    dishes = listOf(
        StoreOrderDishLineUiState(
            name = "超级可口肥牛豆腐豆芽汤",
            quantityText = "x1",
            priceText = "$30.00",
            detailLines = listOf("规格：中份", "做法：微辣、普通汤底", "加料：牛肉x4、玉米 x4", "单品备注：不要香菜不要葱"),
        ),
        StoreOrderDishLineUiState("小炒肉", "x1", "$20.00", listOf("规格：中份")),
        StoreOrderDishLineUiState("炸鸡拼盘", "x1", "$20.00"),
        StoreOrderDishLineUiState("芒果冰茶", "x1", "$20.00", refundedTag = "已退菜"),
        StoreOrderDishLineUiState("巧克力熔岩蛋糕", "x1", "$20.00"),
        StoreOrderDishLineUiState("招牌牛肉拉面", "x2", "$48.00", listOf("规格：大份", "做法：微辣、少葱", "加料：温泉蛋 x2")),
        StoreOrderDishLineUiState("蒜香炒时蔬", "x1", "$18.00", listOf("规格：标准", "备注：少油")),
        StoreOrderDishLineUiState("香辣鸡腿饭", "x1", "$26.00", listOf("做法：中辣", "加料：煎蛋 x1")),
        StoreOrderDishLineUiState("酸梅汁", "x2", "$16.00", listOf("冰量：去冰", "甜度：半糖")),
        StoreOrderDishLineUiState("黑松露薯条", "x1", "$22.00", listOf("蘸酱：蛋黄酱")),
        StoreOrderDishLineUiState("香煎三文鱼沙拉", "x1", "$36.00", listOf("酱汁：油醋汁", "备注：蔬菜分开装")),
        StoreOrderDishLineUiState("椰香咖喱鸡", "x1", "$32.00", listOf("辣度：微辣", "主食：米饭")),
        StoreOrderDishLineUiState("鲜虾云吞面", "x1", "$28.00", listOf("面量：加量", "备注：汤分开")),
        StoreOrderDishLineUiState("冰镇青柠气泡水", "x3", "$24.00", listOf("冰量：正常", "备注：加薄荷叶")),
        StoreOrderDishLineUiState("经典凯撒沙拉", "x1", "$19.00", listOf("加料：培根碎 x1")),
        StoreOrderDishLineUiState("火山石烤肠拼盘", "x1", "$27.00", listOf("口味：黑椒")),
        StoreOrderDishLineUiState("杨枝甘露", "x2", "$26.00", listOf("甜度：正常")),
        StoreOrderDishLineUiState("炭烤鸡肉串", "x4", "$29.00", listOf("口味：孜然", "备注：另装辣椒粉")),
        StoreOrderDishLineUiState("海盐奶盖乌龙", "x2", "$22.00", listOf("冰量：少冰", "甜度：三分糖")),
        StoreOrderDishLineUiState("手工虾饺皇", "x1", "$24.00", listOf("份量：6只")),
    ),
    orderInfoRows = listOf(
        StoreOrderInfoRowUiState("就餐方式", "堂食"),
        StoreOrderInfoRowUiState("订单来源", "前台 POS"),
        StoreOrderInfoRowUiState("桌号/取餐号", "2 IND LT-1"),
        StoreOrderInfoRowUiState("下单人", "Emma Johnson"),
        StoreOrderInfoRowUiState("服务人员", "Liam Smith"),
        StoreOrderInfoRowUiState("收银员", "Sophia Davis"),
        StoreOrderInfoRowUiState("会员信息", "Emma Johnson"),
        StoreOrderInfoRowUiState("就餐人数", "2"),
    ),
    paymentRows = listOf(
        StoreOrderInfoRowUiState("菜品原价", "$ 85.00"),
        StoreOrderInfoRowUiState("订单优惠", "-$ 5.00", false, true),
        StoreOrderInfoRowUiState("小计", "$ 80.00"),
        StoreOrderInfoRowUiState(
            "税费",
            "$ 6.40",
            false,
            true,
            listOf(
                StoreOrderInfoDetailRowUiState("税费", "$ 4.80"),
                StoreOrderInfoDetailRowUiState("税费", "$ 1.60"),
            ),
        ),
        StoreOrderInfoRowUiState("服务费", "$ 4.00"),
        StoreOrderInfoRowUiState(
            "附加费",
            "$ 12.33",
            false,
            true,
            listOf(
                StoreOrderInfoDetailRowUiState("附加费", "$ 8.00"),
                StoreOrderInfoDetailRowUiState("附加费", "$ 4.33"),
            ),
        ),
        StoreOrderInfoRowUiState("抹零", "-$ 0.03"),
    ),
    paidRows = listOf(
        StoreOrderInfoRowUiState("现金", "$ 100.00"),
        StoreOrderInfoRowUiState("会员余额", "$ 2.70"),
        StoreOrderInfoRowUiState("实收金额", "$ 102.70"),
    ),
    logs = listOf(
        StoreOrderLogUiState(
            timeText = "12/02/2026 16:50:00",
            operatorText = "操作人：Sophia Davis（收银员）前台 POS",
            contentText = "结算：应收金额：$92.40，实收金额：$102.70",
        ),
        StoreOrderLogUiState(
            timeText = "12/02/2026 16:45:32",
            operatorText = "操作人：Sophia Davis（收银员）前台 POS",
            contentText = "收款：会员余额 $2.70",
        ),
        StoreOrderLogUiState(
            timeText = "12/02/2026 16:44:10",
            operatorText = "操作人：Sophia Davis（收银员）前台 POS",
            contentText = "收款：现金 $100.00",
        ),
        StoreOrderLogUiState(
            timeText = "12/02/2026 16:32:41",
            operatorText = "操作人：Liam Smith（服务员）前台 POS",
            contentText = "退菜：芒果冰茶 ×1（报损 ×1）,顾客要求",
        ),
        StoreOrderLogUiState(
            timeText = "12/02/2026 15:50:00",
            operatorText = "操作人：Emma Johnson（服务员）前台 POS",
            contentText = "开桌：2 IND LT-1",
        ),
    ),
)

/**
 * Wraps the panel in the app theme so the preview renders with the same theme as the app.
 */
@Preview
@Composable
private fun StoreOrderDetailPanelPreview() = OrderSystemTheme {
    StoreOrderDetailPanel(order = previewStoreOrderDetail())
}
