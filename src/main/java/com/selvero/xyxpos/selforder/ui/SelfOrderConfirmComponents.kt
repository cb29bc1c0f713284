/*
 * Renders the self-order confirmation screen as one lazy list built from a
 * SelfOrderConfirmUiState: a header item, one row per cart line, a subtotal block, an optional
 * discount block framed by ticket-style dividers, and an optional fee block with rounded bottom
 * corners. Show flags in the state decide which blocks exist. Amounts arrive as ready-formatted
 * strings and go to CoreMoneyText unchanged. The private helpers for summary rows, fee detail
 * rows, option text and dashed lines are shared across the blocks, so labels and amounts line up
 * in fixed-width columns. All sizes go through sdp and ssp rather than raw dp and sp.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmFeeUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState

/** 绘制自助确认列表正文。 */
@Composable
fun SelfOrderConfirmContent(
    uiState: SelfOrderConfirmUiState,
    modifier: Modifier = Modifier,
) {
    // The bottom padding is 9 while the top and sides are 13. Each white block sits directly
    // against the next, so any visual gap between blocks comes only from that block's own inner
    // padding.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = sdp(13), top = sdp(13), end = sdp(13), bottom = sdp(9)),
    ) {
        // LazyColumn requires keys to be unique across the whole list, so this and the other fixed
        // string keys must never equal any cart item's lineId. The content types let blocks of the
        // same kind reuse compositions.
        item(key = "confirm_header", contentType = "confirm_header") {
            SelfOrderConfirmHeader()
        }
        // Rows are keyed by lineId, so two cart lines with the same lineId would give duplicate
        // keys, which LazyColumn rejects. Only the last index skips its divider: with three items,
        // indexes 0 and 1 draw one and index 2 does not. An empty list puts the subtotal straight
        // under the header.
        itemsIndexed(uiState.items, key = { _, item -> item.lineId }, contentType = { _, _ -> "confirm_item" }) { index, item ->
            SelfOrderConfirmItemRow(
                state = item,
                showDivider = uiState.items.lastIndex != index,
            )
        }
        // The subtotal block is always emitted, whatever the flags or item count.
        item(key = "confirm_subtotal", contentType = "confirm_summary") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = sdp(13), vertical = sdp(13)),
            ) {
                // This dashed line closes off the item list, because the last item row draws no
                // divider of its own.
                SelfOrderDashedDivider()
                Spacer(Modifier.height(sdp(13)))
                // The subtotal row is the only caller that passes count, so only it shows the
                // quantity column ahead of its amount.
                SelfOrderSummaryRow(
                    label = stringResource(R.string.print_subtotal),
                    amount = uiState.subtotalAmountText,
                    count = uiState.totalCount,
                    highlight = true,
                )
            }
        }

        // The discount is split into three items, and the two divider keys must differ even though
        // both items draw the same composable.
        if (uiState.showDiscountAmount) {
            item(key = "confirm_coupon_top", contentType = "confirm_coupon_divider") {
                SelfOrderCouponDivider()
            }
            item(key = "confirm_discount", contentType = "confirm_summary") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White)
                        .padding(horizontal = sdp(13), vertical = sdp(8)),
                ) {
                    // No count is passed here, so the weighted spacer pushes the amount to the
                    // same right-hand 100-wide column as the subtotal amount.
                    SelfOrderSummaryRow(
                        label = stringResource(R.string.core_discount),
                        amount = uiState.discountAmountText,
                        highlight = true,
                    )
                }
            }
            item(key = "confirm_coupon_bottom", contentType = "confirm_coupon_divider") {
                SelfOrderCouponDivider()
            }
        }

        // A non-blank error message alone is enough to emit this block, even when every fee flag
        // is false. When no condition holds, the list ends at the subtotal or discount block, and
        // no rounded bottom edge is drawn.
        if (
            uiState.showServiceFeeAmount ||
            uiState.showAdditionalFeeAmount ||
            uiState.showTaxAmount ||
            uiState.showEraseAmount ||
            !uiState.errorMessage.isNullOrBlank()
        ) {
            item(key = "confirm_fees", contentType = "confirm_fees") {
                // Only the bottom corners are rounded, so the block joins the square-edged block
                // above it. The spacedBy value also applies between detail rows.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = Color.White,
                            shape = RoundedCornerShape(
                                topStart = 0.dp,
                                topEnd = 0.dp,
                                bottomStart = sdp(16),
                                bottomEnd = sdp(16),
                            ),
                        )
                        .padding(horizontal = sdp(13), vertical = sdp(13)),
                    verticalArrangement = Arrangement.spacedBy(sdp(10)),
                ) {
                    if (uiState.showServiceFeeAmount) {
                        SelfOrderSummaryRow(
                            label = stringResource(R.string.core_common_service_charge),
                            amount = uiState.serviceFeeAmountText,
                            highlight = false,
                        )
                    }

                    // Detail rows appear only under their summary row. Fee details present in the
                    // state stay hidden while their show flag is false.
                    if (uiState.showAdditionalFeeAmount) {
                        SelfOrderSummaryRow(
                            label = stringResource(R.string.core_ui_extra_fee),
                            amount = uiState.additionalFeeAmountText,
                            highlight = false,
                        )
                        uiState.additionalFeeDetails.forEach { detail ->
                            SelfOrderFeeDetailRow(state = detail)
                        }
                    }

                    if (uiState.showTaxAmount) {
                        SelfOrderSummaryRow(
                            label = stringResource(R.string.core_common_tax),
                            amount = uiState.taxAmountText,
                            highlight = false,
                        )
                        uiState.taxFeeDetails.forEach { detail ->
                            SelfOrderFeeDetailRow(state = detail)
                        }
                    }

                    if (uiState.showEraseAmount) {
                        SelfOrderSummaryRow(
                            label = stringResource(R.string.print_rounding),
                            amount = uiState.eraseAmountText,
                            highlight = false,
                        )
                    }

                    // The blank check is repeated here because the outer condition can admit this
                    // block through a fee flag alone. A null or whitespace-only message then adds
                    // nothing.
                    uiState.errorMessage
                        ?.takeIf { it.isNotBlank() }
                        ?.let { message ->
                            Text(
                                text = message,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        color = Color(0xFFFFF1F1),
                                        shape = RoundedCornerShape(sdp(5)),
                                    )
                                    .padding(horizontal = sdp(9), vertical = sdp(7)),
                                color = Color(0xFFD32F2F),
                                fontSize = ssp(11),
                            )
                        }
                }
            }
        }
    }
}

/** 确认列表头部：订单详情标题及其下的分隔线，内容存放在该文件的 composable 单例中。 */
@Composable
private fun LazyItemScope.SelfOrderConfirmHeader() {
    // Passes this LazyItemScope receiver to orderDetailsHeaderItem, whose content becomes the
    // first list item.
    ComposableSingletonsSelfOrderConfirmComponentsKt.orderDetailsHeaderItem(this)
}

/** 绘制单条购物车条目。 */
@Composable
internal fun SelfOrderConfirmItemRow(
    state: SelfOrderCartItemUiState,
    showDivider: Boolean,
) {
    // The background is applied before the padding, so the white fill covers the 13-unit side
    // padding. The item divider below is therefore inset from both edges.
    Column(modifier = Modifier.fillMaxWidth().background(Color.White)
        .padding(horizontal = sdp(13))) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = sdp(9)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the name column whatever width is left after the count text and the
            // fixed 90-wide price. The name is kept to one line with its size held between ssp(10)
            // and ssp(13).
            Column(modifier = Modifier.weight(1f)) {
                CoreAutoSizeText(
                    text = state.name,
                    maxLines = 1,
                    color = Color.Black,
                    maxFontSize = ssp(13),
                    minFontSize = ssp(10),
                    fontWeight = FontWeight.Bold,
                )
                // Each option line appears only when its text is non-null and non-blank. Spec,
                // preparation and extras are wrapped in their format strings, while
                // packageItemsText is shown as it is.
                state.specText?.takeIf { it.isNotBlank() }?.let {
                    SelfOrderOptionText(stringResource(R.string.print_variant_format, it))
                }
                state.practiceText?.takeIf { it.isNotBlank() }?.let {
                    SelfOrderOptionText(stringResource(R.string.core_common_preparation_format, it))
                }
                state.ingredientText?.takeIf { it.isNotBlank() }?.let {
                    SelfOrderOptionText(stringResource(R.string.core_common_extras_format, it))
                }
                state.packageItemsText?.takeIf { it.isNotBlank() }?.let {
                    SelfOrderOptionText(it)
                }
            }
            Spacer(Modifier.width(sdp(9)))
            // The quantity goes through the self_x_format resource with the Int count, the same
            // resource the subtotal row uses for its total count.
            Text(
                text = stringResource(com.selvero.xyxpos.selforder.R.string.self_x_format, state.count),
                color = Color.Black,
                fontSize = ssp(13),
            )
            Spacer(Modifier.width(sdp(13)))
            // The fixed width keeps prices in one column down the list regardless of each name's
            // length.
            CoreMoneyText(
                text = state.totalPriceText,
                color = Color(0xFFFF5C00),
                fontSize = ssp(13),
                modifier = Modifier.width(sdp(90)),
            )
        }
        // The divider is a 1-unit tall filled Spacer inside the padded column, so it spans the
        // content width only.
        if (showDivider) {
            Spacer(Modifier.fillMaxWidth().height(sdp(1)).background(Color(0xFFE4E4E4)))
        }
    }
}

/** 绘制订单选项辅助说明。 */
@Composable
private fun SelfOrderOptionText(
    text: String,
) {
    // The top padding spaces consecutive option lines apart and separates the first one from the
    // name.
    Text(
        text = text,
        modifier = Modifier.padding(top = sdp(5)),
        color = Color(0xFFFF5C00),
        fontSize = ssp(11),
    )
}

/** 绘制订单金额汇总行。 */
@Composable
private fun SelfOrderSummaryRow(
    label: String,
    amount: String,
    count: Int? = null,
    highlight: Boolean = false,
) {
    // The label sits at the start, and the weighted Spacer pushes the optional count and the
    // amount to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = Color(0xFF666666),
            fontSize = ssp(11),
        )
        Spacer(Modifier.weight(1f))
        // With no count, the amount column sits flush at the end. With a count, the count text
        // plus a 26-unit gap comes just before it.
        count?.let {
            Text(
                text = stringResource(com.selvero.xyxpos.selforder.R.string.self_x_format, it),
                color = Color(0xFF461304),
                fontSize = ssp(11),
            )
            Spacer(Modifier.width(sdp(26)))
        }
        // highlight only switches the amount color between the accent and the dark text color.
        // Size and width stay the same.
        CoreMoneyText(
            text = amount,
            color = if (highlight) Color(0xFFFF5C00) else Color(0xFF461304),
            fontSize = ssp(11),
            modifier = Modifier.width(sdp(100)),
        )
    }
}

/** 绘制费用项下的附加说明。 */
@Composable
private fun SelfOrderFeeDetailRow(
    state: SelfOrderConfirmFeeUiState,
) {
    // The start padding of 9 indents detail rows under their summary row. The amount keeps the
    // same 100 width, so detail amounts align with the summary amounts.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = sdp(9)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name is turned into display text by resolve, and the weighted text takes the
        // remaining width.
        Text(
            text = state.name.resolve(),
            color = Color(0xFF828487),
            fontSize = ssp(10),
            modifier = Modifier.weight(1f),
        )
        CoreMoneyText(
            text = state.amountText,
            color = Color(0xFF461304),
            fontSize = ssp(10),
            modifier = Modifier.width(sdp(100)),
        )
    }
}

/** 绘制票据式优惠券上下分隔。 */
@Composable
internal fun SelfOrderCouponDivider() {
    // The strip is 26 tall and white. Two 18-unit circles, offset outward by half their size, give
    // the ticket-notch look at each side.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(sdp(26))
            .background(Color.White),
    ) {
        // An offset of -9 is half of the size 18, so the circle's center lands on the strip's left
        // edge and only half of it overlaps the strip.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = sdp(-9))
                .size(sdp(18))
                .background(Color(0xFFFFF7EC), CircleShape),
        )
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .offset(x = sdp(9))
                .size(sdp(18))
                .background(Color(0xFFFFF7EC), CircleShape),
        )
        // The 13-unit horizontal padding makes the dashed line stop short of the notches, which
        // reach 9 units into the strip.
        SelfOrderDashedDivider(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = sdp(13)),
        )
    }
}

/** 绘制区块分割虚线。 */
@Composable
private fun SelfOrderDashedDivider(modifier: Modifier = Modifier) {
    // The dash and gap repeat every 9 units. Each is converted to pixels inside drawBehind, where
    // the draw scope supplies the density.
    val dash = sdp(5)
    val gap = sdp(4)
    val thickness = sdp(1)
    Spacer(
        modifier = modifier
            .fillMaxWidth()
            .height(sdp(1))
            .drawBehind {
                // The line is drawn along y = 0, the top edge of the 1-unit Spacer. Because the
                // stroke is centered on that line, half its thickness falls above the Spacer's
                // bounds.
                drawLine(
                    color = Color(0xFFE4E4E4),
                    start = Offset.Zero,
                    end = Offset(size.width, 0f),
                    strokeWidth = thickness.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        intervals = floatArrayOf(dash.toPx(), gap.toPx()),
                        phase = 0f,
                    ),
                )
            },
    )
}
