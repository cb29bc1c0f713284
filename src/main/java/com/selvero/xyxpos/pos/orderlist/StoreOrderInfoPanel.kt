/*
 * Renders an order's detail area as a scrolling panel of order, payment and operation-log
 * sections, plus a bottom bar of action buttons. StoreOrderInfoPanel turns a
 * StoreOrderDetailUiState into one LazyColumn, adding a header for each section that has content
 * and passing every label/value row to StoreOrderInfoRow, which can open into indented detail
 * rows. Expansion is held in one map owned by the panel, keyed by the same strings used as lazy
 * item keys and cleared whenever the order id changes. StoreOrderActionBar places the optional
 * checkout, retry and extra buttons before a reprint button that is always shown, and
 * StoreOrderActionButton draws each of them.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoDetailRowUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderInfoRowUiState

// 右侧订单信息滚动列表，包含订单、支付和操作日志。
@Composable
fun StoreOrderInfoPanel(
    order: StoreOrderDetailUiState,
    modifier: Modifier = Modifier
) {
    // Keys take the form "order_info:<label>", "payment_info:<label>" or a paid-row key, and a
    // missing entry counts as collapsed. Because it is remembered against order.id, selecting
    // another order starts with every row closed.
    val expandedKeys = remember(order.id) { mutableStateMapOf<String, Boolean>() }

    // Only the end-side corners are rounded, so the start edge stays square.
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(
            topEnd = sdp(10),
            bottomEnd = sdp(10)
        ),
        color = Color.White
    ) {
        // The 120 sdp bottom padding lets the last rows scroll that far above the panel's bottom
        // edge.
        LazyColumn(
            modifier = Modifier.fillMaxHeight(),
            contentPadding = PaddingValues(bottom = sdp(120))
        ) {
            // This header is emitted even when orderInfoRows is empty, whereas the payment and log
            // headers depend on their lists having content.
            item(key = "order_info_header") {
                Text(
                    text = stringResource(R.string.pos_order_info),
                    color = Color(0xFF19191C),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(72))
                        .padding(start = sdp(24))
                        .wrapContentHeight(Alignment.CenterVertically)
                )
            }
            // Lazy item keys must be unique, so labels within orderInfoRows must be distinct. The
            // expansion key is the same string, which keeps a row's open state attached to it when
            // the list changes.
            itemsIndexed(
                order.orderInfoRows,
                key = { _, row -> "order_info:${row.label}" }
            ) { _, row ->
                val expandKey = "order_info:${row.label}"
                StoreOrderInfoRow(
                    state = row,
                    expanded = expandedKeys[expandKey] == true,
                    onToggle = { expandedKeys[expandKey] = it },
                    modifier = Modifier.padding(horizontal = sdp(24), vertical = sdp(8))
                )
            }
            // The gap after the section is added only when at least one row was drawn.
            if (order.orderInfoRows.isNotEmpty()) {
                item(key = "order_info_bottom_space") {
                    Spacer(Modifier.height(sdp(16)))
                }
            }

            // One payment header covers both lists, so it appears when either paymentRows or
            // paidRows has entries.
            if (order.paymentRows.isNotEmpty() || order.paidRows.isNotEmpty()) {
                item(key = "payment_info_header") {
                    Text(
                        text = stringResource(R.string.pos_ui_order_payment_info),
                        color = Color(0xFF19191C),
                        fontSize = ssp(24),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(72))
                            .padding(start = sdp(24))
                            .wrapContentHeight(Alignment.CenterVertically)
                    )
                }
                // The "payment_info:" prefix keeps these keys apart from order-info rows that have
                // the same label.
                itemsIndexed(
                    order.paymentRows,
                    key = { _, row -> "payment_info:${row.label}" }
                ) { _, row ->
                    val expandKey = "payment_info:${row.label}"
                    StoreOrderInfoRow(
                        state = row,
                        expanded = expandedKeys[expandKey] == true,
                        onToggle = { expandedKeys[expandKey] = it },
                        modifier = Modifier.padding(horizontal = sdp(24), vertical = sdp(8))
                    )
                }
                // The "paid funds" caption separates the two lists and appears only when there are
                // paid rows to follow it.
                if (order.paidRows.isNotEmpty()) {
                    item(key = "payment_funds_divider") {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = sdp(24)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(R.string.pos_order_paid_funds),
                                color = Color(0xFF6A7282),
                                fontSize = ssp(16),
                                modifier = Modifier.padding(vertical = sdp(12))
                            )
                        }
                    }
                }
                // Paid rows get their keys from storeOrderPaidInfoItemKey, so a row without an
                // itemKey still receives a usable key.
                itemsIndexed(
                    order.paidRows,
                    key = { index, row -> storeOrderPaidInfoItemKey(index, row) }
                ) { index, row ->
                    val expandKey = storeOrderPaidInfoItemKey(index, row)
                    StoreOrderInfoRow(
                        state = row,
                        expanded = expandedKeys[expandKey] == true,
                        onToggle = { expandedKeys[expandKey] = it },
                        modifier = Modifier.padding(horizontal = sdp(24), vertical = sdp(8))
                    )
                }
                // This trailing gap is inside the payment branch, so it exists only when the
                // payment header was shown.
                item(key = "payment_info_bottom_space") {
                    Spacer(Modifier.height(sdp(16)))
                }
            }

            if (order.logs.isNotEmpty()) {
                item(key = "operation_log_header") {
                    Text(
                        text = stringResource(R.string.pos_operation_log),
                        color = Color(0xFF19191C),
                        fontSize = ssp(24),
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(sdp(72))
                            .padding(start = sdp(24))
                            .wrapContentHeight(Alignment.CenterVertically)
                    )
                }
                // A non-blank eventKey gives "operation_log:<eventKey>". Otherwise the key is
                // built from index, time and content; for example, index 2, time "10:05" and
                // content "Paid" produce "operation_log_fallback:2:10:05:Paid".
                itemsIndexed(
                    order.logs,
                    key = { index, log ->
                        log.eventKey.takeIf { it.isNotBlank() }?.let { "operation_log:$it" }
                            ?: "operation_log_fallback:$index:${log.timeText}:${log.contentText}"
                    }
                ) { _, log ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = sdp(24), vertical = sdp(12)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Time and content share one line. With maxLines = 1 and no overflow
                        // setting, a long entry is clipped.
                        Text(
                            text = "${log.timeText} ${log.contentText}",
                            color = Color(0xFF6A7282),
                            fontSize = ssp(18),
                            maxLines = 1
                        )
                        // The weighted spacer takes up the leftover width, so the text stays at
                        // the start of the row.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Returns "paid_info:<itemKey>" when itemKey is not blank. Otherwise it returns, for example,
 * "paid_info:fallback:3:Cash:12.00" for index 3, label "Cash" and value "12.00". The index makes
 * identical fallback rows distinct, but the key then depends on the row's position.
 */
internal fun storeOrderPaidInfoItemKey(
    index: Int,
    row: StoreOrderInfoRowUiState
): String {
    // A blank itemKey is handled like a missing one.
    val stableKey = row.itemKey.takeIf { it.isNotBlank() }
        ?: "fallback:$index:${row.label}:${row.value}"
    return "paid_info:$stableKey"
}

@Composable
internal fun StoreOrderInfoRow(
    state: StoreOrderInfoRowUiState,
    emphasized: Boolean = false,
    expanded: Boolean = false,
    onToggle: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // A row is expandable only if its state allows it and it has at least one detail row. A
    // flagged row with no details shows no arrow and ignores clicks.
    val expandable = state.expandable && state.detailRows.isNotEmpty()
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (expandable) {
                        // The row keeps no state of its own. It reports the opposite of the
                        // current value and relies on the caller to store it and pass it back as
                        // expanded.
                        Modifier.clickable { onToggle(!expanded) }
                    } else {
                        Modifier
                    }
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A label resource takes priority over the plain label. Each format argument is
            // replaced by the string resource at the same index in labelArgumentResIds when one
            // exists. For example, arguments ["Card", "2"] with one argument resource replace only
            // "Card" and keep "2".
            val labelText = state.labelResId?.let { labelRes ->
                val resolvedArgs = state.labelArguments.mapIndexed { index, argument ->
                    state.labelArgumentResIds.getOrNull(index)
                        ?.let { stringResource(it) }
                        ?: argument
                }
                stringResource(labelRes, *resolvedArgs.toTypedArray())
            } ?: state.label
            Text(
                text = labelText,
                color = Color(0xFF6A7282),
                fontSize = ssp(20)
            )
            Spacer(Modifier.weight(1f))
            // The value text is chosen in this order: valueText resolved, then valueResId
            // formatted with valueArguments, then the plain value.
            val valueText = state.valueText?.resolve()
                ?: state.valueResId?.let { valueRes ->
                    stringResource(valueRes, *state.valueArguments.toTypedArray())
                }
                ?: state.value
            Text(
                text = valueText,
                color = when {
                    // Accent is checked first, so an accented row is orange even when it is also
                    // emphasized.
                    state.accent -> Color(0xFFFF5C00)
                    // Emphasized and plain rows share this color; they differ only in size and
                    // weight.
                    emphasized -> Color(0xFF19191C)
                    else -> Color(0xFF19191C)
                },
                fontSize = if (emphasized) {
                    // Emphasis enlarges the value text, for example 28 against 20 scaled points,
                    // while the label keeps size 20.
                    ssp(28)
                } else {
                    ssp(20)
                },
                fontWeight = if (state.accent || emphasized) {
                    // Either accent or emphasis gives a bolder value than the default Medium
                    // weight.
                    FontWeight.SemiBold
                } else {
                    FontWeight.Medium
                },
                textAlign = TextAlign.End
            )
            if (expandable) {
                Spacer(Modifier.width(sdp(8)))
                // The arrow points up while the row is open and down while it is closed. With a
                // null contentDescription, it is treated as decoration.
                Icon(
                    imageVector = if (expanded) {
                        Icons.Outlined.KeyboardArrowUp
                    } else {
                        Icons.Outlined.KeyboardArrowDown
                    },
                    contentDescription = null,
                    modifier = Modifier
                        .width(sdp(24))
                        .height(sdp(24)),
                    tint = Color(0xFF6A7282)
                )
            }
        }
        // The expandable check is repeated here, so a stale true value for a row that can no
        // longer expand shows nothing.
        if (expandable && expanded) {
            StoreOrderInfoDetailRows(rows = state.detailRows)
        }
    }
}

@Composable
private fun StoreOrderInfoDetailRows(rows: List<StoreOrderInfoDetailRowUiState>) {
    // The detail rows are indented 16 sdp from the parent label and spaced 8 sdp apart vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = sdp(16), top = sdp(10)),
        verticalArrangement = Arrangement.spacedBy(sdp(8))
    ) {
        rows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Detail labels use the resource string when labelResId is set, without format
                // arguments; otherwise they use the plain label. Values are always shown as given.
                Text(
                    text = row.labelResId?.let { stringResource(it) } ?: row.label,
                    color = Color(0xFF9CA3AF),
                    fontSize = ssp(18)
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = row.value,
                    color = Color(0xFF6A7282),
                    fontSize = ssp(18),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.End
                )
            }
        }
    }
}

// 右侧底部操作条，按状态展示结账、重试结账、附加操作（默认作废）和重打小票。
@Composable
fun StoreOrderActionBar(
    showCheckout: Boolean,
    showRetry: Boolean,
    showReprintExtra: Boolean,
    @StringRes labelRes: Int = R.string.pos_void,
    modifier: Modifier = Modifier,
    onCheckout: () -> Unit = {},
    onRetry: () -> Unit = {},
    onExtra: () -> Unit = {},
    onReprint: () -> Unit = {}
) {
    // Only the bottom corners are rounded, with a thin grey border and a light shadow.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(
            bottomStart = sdp(10),
            bottomEnd = sdp(10)
        ),
        color = Color.White,
        border = BorderStroke(sdp(1), Color(0xFFE4E4E4)),
        shadowElevation = sdp(4)
    ) {
        // Arrangement.End packs the buttons against the end edge, in this order: checkout, retry,
        // extra, reprint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(24), vertical = sdp(13)),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each optional button brings its own trailing 14 sdp spacer, so the gaps stay correct
            // for any mix of shown buttons, ending before the reprint button.
            if (showCheckout) {
                StoreOrderActionButton(
                    com.selvero.xyxpos.core.R.string.core_common_checkout,
                    primary = true,
                    onClick = onCheckout
                )
                Spacer(Modifier.width(sdp(14)))
            }
            if (showRetry) {
                StoreOrderActionButton(R.string.pos_ui_retry_checkout, danger = true, onClick = onRetry)
                Spacer(Modifier.width(sdp(14)))
            }
            if (showReprintExtra) {
                // The label of the extra button comes from the caller and defaults to pos_void. It
                // always uses the danger style and calls onExtra.
                StoreOrderActionButton(labelRes, danger = true, onClick = onExtra)
                Spacer(Modifier.width(sdp(14)))
            }
            // Reprint has no flag, so it is drawn in every state.
            StoreOrderActionButton(R.string.pos_ui_reprint_receipt, onClick = onReprint)
        }
    }
}

@Composable
private fun StoreOrderActionButton(
    @StringRes label: Int,
    primary: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit
) {
    // The whole pill-shaped surface is clickable, not just the text.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(58)),
        color = Color.White,
        border = BorderStroke(
            sdp(1),
            when {
                // Primary is checked before danger, so a button marked as both gets the orange
                // border.
                primary -> Color(0xFFFF5C00)
                danger -> Color(0xFFF46868)
                else -> Color(0xFFCECECE)
            }
        )
    ) {
        CoreActionButtonText(
            text = stringResource(label),
            modifier = Modifier.padding(horizontal = sdp(26), vertical = sdp(16)),
            color = when {
                // The text color follows the same order as the border, but non-styled buttons use
                // dark text rather than the grey border color.
                primary -> Color(0xFFFF5C00)
                danger -> Color(0xFFF46868)
                else -> Color(0xFF111827)
            },
            fontSize = ssp(24),
            fontWeight = FontWeight.Medium
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun StoreOrderInfoPanelPreview() {
    OrderSystemTheme {
        StoreOrderInfoPanel(
            order = previewStoreOrderDetail(),
            modifier = Modifier
                .width(sdp(560))
                .height(sdp(760))
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun StoreOrderActionBarPreview() {
    OrderSystemTheme {
        // This preview shows only the extra button, labelled with pos_void_order, followed by
        // reprint.
        StoreOrderActionBar(
            showCheckout = false,
            showRetry = false,
            showReprintExtra = true,
            labelRes = R.string.pos_void_order,
            modifier = Modifier.width(sdp(560))
        )
    }
}
