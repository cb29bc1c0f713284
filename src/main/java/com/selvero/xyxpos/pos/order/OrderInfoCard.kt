/*
 * Renders the order page's white info panel. A discount section is laid out as wrapping chips
 * above a payment section, which is a scrolling grid of payment-method cards, three per row, and a
 * thin divider runs down the right edge. Payment methods are first filtered against the
 * pay-channel map. The filtered list is split into fixed-width rows, and any short last row is
 * padded with empty slots. Clicks never change state here. They go to the caller's callbacks, and
 * the caller passes back the selected id and the discount states on the next composition.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderDiscountOptionUiState

/**
 * Number of payment cards per grid row; the row count, row keys and padding slots are all derived
 * from it.
 */
private const val PAYMENT_METHOD_COLUMN_COUNT = 3

/**
 * 订单页信息卡片。
 *
 * 职责：
 * * 展示优惠方式；
 * * 展示支付方式。
 */
@Composable
fun OrderInfoCard(
    discountOptions: List<OrderDiscountOptionUiState>,
    paymentMethods: List<ShopPayChannelEntity>,
    payChannels: Map<Long, PayChannelEntity>,
    selectedPaymentMethodId: Long?,
    onDiscountClick: (OrderDiscountOptionUiState) -> Unit,
    onPaymentMethodClick: (ShopPayChannelEntity) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when the method list or the channel map instance changes, so recompositions
    // caused by selection or enabled changes reuse the filtered list.
    val enabledPaymentMethods =
        remember(paymentMethods, payChannels) {
            paymentMethods.filter { it.isPaymentMethodEnabled(payChannels) }
        }
    // 每行固定 PAYMENT_METHOD_COLUMN_COUNT 个支付方式，向上取整得到行数
    val paymentRowCount =
        remember(enabledPaymentMethods) {
            (enabledPaymentMethods.size + PAYMENT_METHOD_COLUMN_COUNT - 1) / PAYMENT_METHOD_COLUMN_COUNT
        }

    // Only the left corners are rounded, so the card's right side can sit flush against whatever
    // is beside it; propagateMinConstraints passes the caller's minimum size on to the inner Row.
    Box(
        modifier =
            modifier
                .clip(RoundedCornerShape(topStart = 10.sdp, bottomStart = 10.sdp))
                .background(Color.White),
        propagateMinConstraints = true,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The weight gives this column all the width left after the 1.sdp divider, and
            // fillMaxHeight gives it a fixed height so the payment section below can take up the
            // leftover space.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(horizontal = 24.sdp, vertical = 20.sdp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.sdp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.pos_offers),
                        color = Color(0xFF19191C),
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Chips wrap onto new lines when the width runs out, with 12.sdp gaps both
                    // across and down; an empty discount list leaves just the heading.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.sdp),
                        verticalArrangement = Arrangement.spacedBy(12.sdp),
                    ) {
                        discountOptions.forEach { state ->
                            DiscountOptionChip(
                                state = state,
                                enabled = enabled,
                                onClick = { onDiscountClick(state) },
                            )
                        }
                    }
                }

                // Fixed gap between the discount section and the payment section.
                Spacer(modifier = Modifier.height(32.sdp))

                // The weight makes the payment section take all the height not used by the
                // discount section, which grows with the number of chip lines.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.pos_payment),
                        color = Color(0xFF19191C),
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.SemiBold,
                    )

                    Spacer(modifier = Modifier.height(16.sdp))

                    // The weighted Box gives the LazyColumn a bounded height, which it needs to
                    // scroll inside a Column; without it, a vertically scrolling list would get
                    // infinite height constraints.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.spacedBy(12.sdp),
                        ) {
                            // Each lazy item is a whole row. Its key uses the id of that row's
                            // first method (index times three), so row keys stay unique only while
                            // method ids are unique.
                            items(
                                count = paymentRowCount,
                                key = { index ->
                                    "payment_method_row:${enabledPaymentMethods[index * PAYMENT_METHOD_COLUMN_COUNT].id}"
                                },
                                contentType = { "payment_method_row" },
                            ) { index ->
                                val start = index * PAYMENT_METHOD_COLUMN_COUNT
                                // Clamps the last row. With 7 methods there are (7 + 2) / 3 = 3
                                // rows, so row 2 has start 6 and end 7, shows one card and gets
                                // two padding slots.
                                val end = minOf(start + PAYMENT_METHOD_COLUMN_COUNT, enabledPaymentMethods.size)
                                // IntrinsicSize.Min plus fillMaxHeight on each child makes every
                                // card in a row as tall as the tallest one.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(IntrinsicSize.Min),
                                    horizontalArrangement = Arrangement.spacedBy(12.sdp),
                                ) {
                                    for (i in start until end) {
                                        val paymentMethod = enabledPaymentMethods[i]
                                        // Type, label and icon are each resolved from the channel
                                        // map on every composition of the row; they are not cached
                                        // by the remember blocks above.
                                        val type = paymentMethod.resolvePaymentMethodType(payChannels)
                                        val label = paymentMethod.resolvePaymentMethodLabel(payChannels)
                                        // A null selectedPaymentMethodId matches no id, so no card
                                        // shows as selected; the card's enabled flag combines the
                                        // panel-wide flag with the channel check again.
                                        PaymentMethodCard(
                                            method = paymentMethod,
                                            paymentMethodType = type,
                                            label = label,
                                            iconUrl = paymentMethod.resolvePaymentMethodIconUrl(payChannels),
                                            selected = paymentMethod.id == selectedPaymentMethodId,
                                            enabled = enabled && paymentMethod.isPaymentMethodEnabled(payChannels),
                                            modifier = Modifier
                                                .weight(1f)
                                                .fillMaxHeight(),
                                            onClick = { onPaymentMethodClick(paymentMethod) },
                                        )
                                    }
                                    // 不足一行时用占位补齐，保持各列宽度一致
                                    repeat(PAYMENT_METHOD_COLUMN_COUNT - (end - start)) {
                                        // Each empty slot has the same weight as a card, so a
                                        // short last row keeps the same column widths as full rows
                                        // instead of stretching its cards.
                                        Spacer(
                                            modifier =
                                                Modifier
                                                    .weight(1f)
                                                    .fillMaxHeight(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Vertical 1.sdp divider on the right edge, the full height of the panel.
            Box(
                modifier =
                    Modifier
                        .fillMaxHeight()
                        .width(1.sdp)
                        .background(Color(0xFFE4E4E4)),
            )
        }
    }
}

/**
 * One selectable discount chip. Its look depends on the option's own selected and enabled flags,
 * and it accepts clicks only when the panel is enabled as well.
 */
@Composable
private fun DiscountOptionChip(
    state: OrderDiscountOptionUiState,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Selected is checked before enabled, so a selected option shows the orange border even if it
    // is also marked disabled.
    val borderColor =
        when {
            state.selected -> Color(0xFFFF5C00)
            state.enabled -> Color(0xFFE4E4E4)
            else -> Color(0xFFF0F0F0)
        }
    // Text colour follows the same priority order: selected first, then enabled, then the
    // greyed-out fallback.
    val textColor =
        when {
            state.selected -> Color(0xE619191C)
            state.enabled -> Color(0xFF4B5563)
            else -> Color(0xFFC4C7CE)
        }
    val chipShape = RoundedCornerShape(10.sdp)
    // Clip, background and border share one shape so the ripple, fill and outline line up. A
    // selected chip also gets a thicker border and a tinted fill, and clicks are ignored unless
    // both the panel and the option are enabled.
    Box(
        modifier =
            modifier
                .clip(chipShape)
                .defaultMinSize(minHeight = 60.sdp)
                .background(if (state.selected) Color(0xFFFFF5EE) else Color.White)
                .border(
                    width = if (state.selected) 1.5f.sdp else 1.sdp,
                    color = borderColor,
                    shape = chipShape,
                ).clickable(
                    enabled = enabled && state.enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // A string resource id wins over the plain label when both are present; text is capped at
        // two lines.
        Text(
            text = state.labelResId?.let { labelResId -> stringResource(labelResId) } ?: state.label,
            modifier = Modifier.padding(horizontal = 16.sdp, vertical = 8.sdp),
            color = textColor,
            fontSize = 18.ssp,
            fontWeight = if (state.selected) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
        // The selected chip draws a corner badge pinned to its top-left corner, on top of the
        // label.
        if (state.selected) {
            Image(
                painter = painterResource(R.drawable.pos_order_print_selected_corner),
                contentDescription = null,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .size(24.sdp),
            )
        }
    }
}

/**
 * Design-time preview that builds the card from sample page state with no-op callbacks.
 */
@Preview
@Composable
private fun OrderInfoCardPreview() {
    val previewState = previewOrderPageState()
    OrderSystemTheme {
        val discountOptions = previewState.discountOptions
        val paymentMethods = previewState.paymentMethods
        // associateBy keys the channels by id; if two channels share an id, the later one replaces
        // the earlier one in the map.
        val payChannels = previewState.payChannels.associateBy(PayChannelEntity::id)
        val selectedPaymentMethodId = previewState.selectedPaymentMethodId
        // Uses the default enabled = true and the default Modifier, so the preview shows the
        // interactive styling at the preview's default size.
        OrderInfoCard(
            discountOptions = discountOptions,
            paymentMethods = paymentMethods,
            payChannels = payChannels,
            selectedPaymentMethodId = selectedPaymentMethodId,
            onDiscountClick = {},
            onPaymentMethodClick = {},
        )
    }
}
