/*
 * Draws the bill-details card of an order screen. From top to bottom it shows a title, the amount
 * due with a rounding entry, a scrolling middle area, a divider, the print-ticket checkbox and a
 * footer with the remaining amount and the primary button. The scrolling area holds bill rows, the
 * received-amount band, received payments and revoked payments. Bill rows first pass through
 * withManualAdditionalFeeItems, which merges manual fees into the additional-fee group. The erase
 * row is then dropped unless an erase option is selected. The card holds only UI state: which rows
 * are expanded and whether the erase or fee dialog is open. Every data change goes back through
 * callbacks, so the caller must pass new lists for the card to show the result.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderBillDetailItemUiState
import com.selvero.xyxpos.pos.bean.order.OrderBillRowUiState
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState
import com.selvero.xyxpos.pos.bean.order.OrderManualAdditionalFeeUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import com.selvero.xyxpos.pos.dialog.OrderEraseOptionDialog
import com.selvero.xyxpos.pos.dialog.OrderManualAdditionalFeeDialog
import java.math.BigDecimal

/**
 * Row id of the additional-fee group. If billRows already has a row with this id, manual fees are
 * merged into it; otherwise withManualAdditionalFeeItems inserts a new row with this id.
 */
private const val ADDITIONAL_FEE_GROUP_ID = "additional_group"

/**
 * 账单明细卡片。
 *
 * 负责展示应收、已收、退款记录、擦除抹零选项、打印结算单和底部主按钮。
 */
@Composable
fun OrderSummaryCard(
    totalDueText: String,
    billRows: List<OrderBillRowUiState>,
    receivedAmountText: String,
    receivedRows: List<OrderReceivedPaymentUiState>,
    revokedRows: List<OrderReceivedPaymentUiState>,
    eraseOptions: List<OrderEraseOptionUiState>,
    manualAdditionalFees: List<OrderManualAdditionalFeeUiState> = emptyList(),
    printCheckoutTicket: Boolean,
    remainingAmountText: String,
    showRemainingAmount: Boolean = true,
    onPrintCheckoutTicketChange: (Boolean) -> Unit,
    onEraseOptionSelected: (Long) -> Unit,
    onDiscountRevoke: (() -> Unit)? = null,
    onManualAdditionalFeesChanged: (suspend (Map<Long, BigDecimal>) -> Boolean)? = null,
    onReceivedRowRevoke: ((OrderReceivedPaymentUiState) -> Unit)? = null,
    primaryActionText: String? = null,
    primaryActionEnabled: Boolean = false,
    primaryActionLoading: Boolean = false,
    onPrimaryAction: (() -> Unit)? = null,
    roundedCorners: Boolean = false,
    editable: Boolean = true,
    receivedRevocable: Boolean = editable,
    modifier: Modifier = Modifier
) {
    // This is recomputed only when one of the three keys changes. An erase_amount row stays
    // visible only while some erase option is selected; with an empty option list it is always
    // hidden.
    val displayBillRows = remember(billRows, manualAdditionalFees, eraseOptions) {
        val hasSelectedEraseOption = eraseOptions.any { it.selected }
        withManualAdditionalFeeItems(billRows, manualAdditionalFees).filter { row ->
            if (row.id != "erase_amount") return@filter true
            hasSelectedEraseOption
        }
    }
    // The map is keyed on displayBillRows, so any new row list creates a fresh empty map and
    // collapses every group. For example, saving a manual fee rebuilds the rows and closes the fee
    // group. A missing key reads as collapsed.
    val expandedBillRows = remember(displayBillRows) { mutableStateMapOf<String, Boolean>() }
    val scrollState = rememberScrollState()
    // Because the flag is keyed on eraseOptions, a new options list from the caller resets it to
    // false and so closes the dialog.
    val showEraseDialog = remember(eraseOptions) { mutableStateOf(false) }
    // onConfirm below never clears this flag. A new manualAdditionalFees list resets it to false
    // through the remember key, and onDismiss also clears it.
    val showManualAdditionalFeeDialog = remember(manualAdditionalFees) { mutableStateOf(false) }
    // Either all four corners are rounded or only the two end-side corners are, which leaves the
    // start edge square.
    val cardShape =
        if (roundedCorners) RoundedCornerShape(10.sdp()) else RoundedCornerShape(
            topEnd = 10.sdp(),
            bottomEnd = 10.sdp()
        )

    // propagateMinConstraints passes the card's minimum size on to the inner Column, so
    // fillMaxSize and the weighted middle section get a definite height to divide.
    Box(
        modifier = modifier
            .clip(cardShape)
            .background(Color.White),
        propagateMinConstraints = true
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.sdp())
                    .padding(horizontal = 24.sdp()),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = stringResource(R.string.pos_bill_details),
                    color = Color(0xFF19191C),
                    fontSize = 28.ssp(),
                    fontWeight = FontWeight.SemiBold
                )
            }

            // The rounding button appears whenever erase options exist but can be pressed only
            // when the card is editable. Pressing it only opens the erase dialog declared at the
            // end of this function.
            OrderAmountDueHeader(
                totalDueText = totalDueText,
                showRoundingButton = eraseOptions.isNotEmpty(),
                roundingEnabled = editable && eraseOptions.isNotEmpty(),
                onRoundingClick = { showEraseDialog.value = true }
            )

            // weight(1f) gives this section the height left over between the fixed header and the
            // fixed footer, and only this section scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.sdp(), vertical = 18.sdp()),
                    verticalArrangement = Arrangement.spacedBy(18.sdp()),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each row reads its expanded flag by id. The erase_amount row gets a revoke
                    // action while editable, and that action sends 0L, the same id the erase
                    // dialog's clear action sends.
                    displayBillRows.forEach { row ->
                        BillRow(
                            row = row,
                            expanded = expandedBillRows[row.id] == true,
                            onClick = {
                                if (row.detailItems.isNotEmpty()) {
                                    // This toggles absent or false to true and true to false. Rows
                                    // without detail items never change state; BillRow also
                                    // disables their click.
                                    expandedBillRows[row.id] = expandedBillRows[row.id] != true
                                }
                            },
                            onDetailClick = { detail ->
                                if (editable && detail.editable) {
                                    // Any editable detail opens the same dialog, which edits the
                                    // whole manualAdditionalFees list and not just the tapped
                                    // item. The dialog stays hidden if that list is empty.
                                    showManualAdditionalFeeDialog.value = true
                                }
                            },
                            onRevoke = if (editable && row.id == "erase_amount") {
                                { onEraseOptionSelected(0L) }
                            } else {
                                // With no revoke action, BillRow shows the row's own action text
                                // and does not make it clickable.
                                null
                            },
                            onDiscountRevoke = if (editable) onDiscountRevoke else null
                        )
                    }
                }

                // A tinted band showing the total received, which the caller supplies already
                // formatted.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFFF7EC))
                        .padding(horizontal = 24.sdp(), vertical = 18.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.pos_amount_received),
                        color = Color(0xFF1A1C1E),
                        fontSize = 32.ssp(),
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = receivedAmountText,
                        color = Color(0xFF19191C),
                        fontSize = 32.ssp(),
                        fontWeight = FontWeight.Bold
                    )
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.sdp(), vertical = 18.sdp()),
                    verticalArrangement = Arrangement.spacedBy(18.sdp()),
                    horizontalAlignment = Alignment.Start
                ) {
                    // copy masks canRevoke with the card-level switch, so ReceivedRow greys out
                    // and disables the action when receivedRevocable is false, even for rows that
                    // allow revoking themselves.
                    receivedRows.forEach { row ->
                        val effectiveRow = row.copy(canRevoke = row.canRevoke && receivedRevocable)
                        ReceivedRow(
                            state = effectiveRow,
                            onRevoke = {
                                if (receivedRevocable && row.canRevoke) {
                                    // The original row is passed back; it differs from
                                    // effectiveRow only in canRevoke, which is true on this path
                                    // anyway.
                                    onReceivedRowRevoke?.invoke(row)
                                }
                            }
                        )
                    }
                }

                // Revoked payments are listed after received ones, inside the same scrolling area.
                OrderRevokedPaymentsSection(
                    rows = revokedRows
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.sdp())
                    .background(Color(0xFFE4E4E4))
            )

            // The checked state belongs to the caller: the value comes in as printCheckoutTicket
            // and each toggle goes out through onPrintCheckoutTicketChange.
            OrderPrintTicketCheckbox(
                checked = printCheckoutTicket,
                label = "打印结算单",
                onCheckedChange = onPrintCheckoutTicketChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp()),
                labelRes = R.string.pos_print_checkout_ticket
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.sdp(), vertical = 22.sdp()),
                verticalArrangement = Arrangement.spacedBy(12.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                // A grey, non-interactive pill showing the caller's remaining-amount text;
                // showRemainingAmount = false removes it.
                if (showRemainingAmount) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .background(Color(0xFFE2E2E2))
                            .height(68.sdpAtLeast(44.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = remainingAmountText,
                            color = Color(0xFF919191),
                            fontSize = 24.ssp(),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                // The primary button exists only when primaryActionText is non-null.
                primaryActionText?.let { actionText ->
                    val actionEnabled = editable && primaryActionEnabled && !primaryActionLoading
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(CircleShape)
                            .background(
                                when {
                                    // Loading is checked first, so a loading button keeps the
                                    // active colour even when it is not editable or not enabled.
                                    primaryActionLoading -> Color(0xFFFF5C00)
                                    editable && primaryActionEnabled -> Color(0xFFFF5C00)
                                    else -> Color(0xFFE2E2E2)
                                }
                            )
                            .clickable(enabled = actionEnabled) {
                                // With onPrimaryAction null, an enabled button still shows a click
                                // ripple but does nothing.
                                onPrimaryAction?.invoke()
                            }
                            .height(84.sdpAtLeast(56.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.sdp()),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The spinner sits to the start of the label inside the spaced Row, so
                            // the label shifts while loading.
                            if (primaryActionLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(28.sdp()),
                                    color = Color.White,
                                    strokeWidth = 2.sdp()
                                )
                            }
                            Text(
                                text = actionText,
                                color = if (primaryActionLoading || (editable && primaryActionEnabled)) {
                                    Color.White
                                } else {
                                    Color(0xFF919191)
                                },
                                fontSize = 28.ssp(),
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }

    // The erase dialog needs all three conditions, so turning editable off closes it. Picking an
    // option or clearing reports the choice and closes the dialog at once; clearing sends 0L.
    if (editable && showEraseDialog.value && eraseOptions.isNotEmpty()) {
        OrderEraseOptionDialog(
            options = eraseOptions,
            onDismiss = { showEraseDialog.value = false },
            onOptionSelected = { option ->
                onEraseOptionSelected(option.id)
                showEraseDialog.value = false
            },
            onEraseClear = {
                onEraseOptionSelected(0L)
                showEraseDialog.value = false
            }
        )
    }

    // The dialog receives the callback's Boolean result after the suspend call finishes. With no
    // callback it receives false.
    if (editable && showManualAdditionalFeeDialog.value && manualAdditionalFees.isNotEmpty()) {
        OrderManualAdditionalFeeDialog(
            items = manualAdditionalFees,
            onDismiss = { showManualAdditionalFeeDialog.value = false },
            onConfirm = { result ->
                onManualAdditionalFeesChanged?.invoke(result) ?: false
            }
        )
    }
}

/**
 * The input list is never mutated. The result is either the same instance, a mapped copy, or a
 * copy with one inserted row.
 */
private fun withManualAdditionalFeeItems(
    billRows: List<OrderBillRowUiState>,
    manualAdditionalFees: List<OrderManualAdditionalFeeUiState>
): List<OrderBillRowUiState> {
    // With no manual fees, billRows is returned unchanged, including any existing additional-fee
    // group and its details.
    if (manualAdditionalFees.isEmpty()) return billRows
    // Each manual fee gets the id "additional_" plus its feeId; feeId 1 gives "additional_1".
    // These ids let the merge below replace earlier copies of the same fee instead of duplicating
    // them.
    val feeItemIds = manualAdditionalFees.mapTo(mutableSetOf()) { "additional_${it.feeId}" }
    val feeItems = manualAdditionalFees.map { fee ->
        OrderBillDetailItemUiState(
            id = "additional_${fee.feeId}",
            label = fee.label,
            labelResId = fee.labelResId,
            amountText = CoreMoneyFormatter.format(fee.amount),
            actionTextResId = R.string.pos_edit_2,
            editable = true
        )
    }

    // Only the first group with this id is used as the source. The mapping below still replaces
    // every row carrying the id with that one merged group.
    val existingGroup = billRows.firstOrNull { it.id == ADDITIONAL_FEE_GROUP_ID }
    if (existingGroup != null) {
        // In the merge case the group keeps its existing amountText, and the manual fee total is
        // not added to it here. Details that are not manual fees keep their order, and the manual
        // fee items follow them.
        val nextGroup = existingGroup.copy(
            expandable = true,
            detailItems = existingGroup.detailItems
                .filterNot { it.id in feeItemIds }
                .plus(feeItems)
        )
        return billRows.map { row ->
            if (row.id == ADDITIONAL_FEE_GROUP_ID) nextGroup else row
        }
    }

    // Used only when no group exists. Fees of 3.0 and 2.5 give 5.5, which CoreMoneyFormatter
    // formats as the group amount.
    val totalAmount = manualAdditionalFees.fold(BigDecimal.ZERO) { acc, option -> acc + option.amount }
    val group = OrderBillRowUiState(
        id = ADDITIONAL_FEE_GROUP_ID,
        label = "附加费",
        labelResId = com.selvero.xyxpos.core.R.string.print_extra_fee,
        amountText = CoreMoneyFormatter.format(totalAmount),
        expandable = true,
        detailItems = feeItems
    )
    // The new group goes before the first tax_group or erase_amount row. For [subtotal, tax_group,
    // erase_amount] that is index 1; if neither id exists it is appended at the end.
    val insertIndex = billRows.indexOfFirst { it.id == "tax_group" || it.id == "erase_amount" }
        .takeIf { it >= 0 } ?: billRows.size
    return billRows.toMutableList().apply { add(insertIndex, group) }
}

/**
 * One bill line with a label, an amount, an optional action text and, when it has details, a
 * chevron that expands a grey panel of BillDetailRow entries. The whole row is clickable only when
 * detail items exist.
 */
@Composable
private fun BillRow(
    row: OrderBillRowUiState,
    expanded: Boolean,
    onClick: () -> Unit,
    onDetailClick: (OrderBillDetailItemUiState) -> Unit,
    onRevoke: (() -> Unit)? = null,
    onDiscountRevoke: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.sdp()))
            .clickable(enabled = row.detailItems.isNotEmpty(), onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(10.sdp()),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A string resource takes precedence over the plain label; the same rule applies to
            // the action text and to detail rows.
            Text(
                text = row.labelResId?.let { stringResource(it) } ?: row.label,
                color = Color(0xFF1A1C1E),
                fontSize = 20.ssp()
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = row.amountText,
                color = if (row.highlight) Color(0xFFFF5C00) else Color(0xFF19191C),
                fontSize = 20.ssp(),
                fontWeight = FontWeight.Medium
            )
            // A revoke action replaces the row's own action text
            val actionText = if (onRevoke != null) {
                stringResource(com.selvero.xyxpos.core.R.string.core_common_revoke)
            } else {
                // Without a revoke action, the resource action text is preferred, then actionText;
                // if both are null no action text is drawn.
                row.actionTextResId?.let { stringResource(it) } ?: row.actionText
            }
            actionText?.let {
                // The action text is clickable only for a revoke; other action text is drawn in
                // the same orange but is inert.
                Text(
                    text = it,
                    modifier = Modifier
                        .clickable(enabled = onRevoke != null, onClick = { onRevoke?.invoke() })
                        .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
                    color = Color(0xFFFF5C00),
                    fontSize = 18.ssp()
                )
            }
            // The chevron is shown only for rows with details and turns 180 degrees while
            // expanded.
            if (row.detailItems.isNotEmpty()) {
                Box(
                    modifier = Modifier
                        .padding(start = 10.sdp())
                        .size(30.sdp()),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_order_bill_chevron_down),
                        contentDescription = null,
                        modifier = Modifier
                            .width(10.sdp())
                            .height(6.sdp())
                            .rotate(if (expanded) 180f else 0f),
                        tint = Color.Unspecified
                    )
                }
            }
        }

        // The detail panel shows only when the row is expanded and has items, so an expanded flag
        // left on a row that has since lost its items shows nothing.
        if (expanded && row.detailItems.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.sdp()))
                    .background(Color(0xFFF8F8F8))
                    .padding(horizontal = 14.sdp(), vertical = 12.sdp()),
                verticalArrangement = Arrangement.spacedBy(10.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                // Only the detail with id discount_amount gets the discount revoke callback; all
                // other details get null and fall back to their own action.
                row.detailItems.forEach { detail ->
                    BillDetailRow(
                        state = detail,
                        onClick = { onDetailClick(detail) },
                        onRevoke = if (detail.id == "discount_amount") onDiscountRevoke else null
                    )
                }
            }
        }
    }
}

/**
 * One detail line. A revoke callback outranks the detail's own action, and the
 * item_discount_amount detail is display-only.
 */
@Composable
private fun BillDetailRow(
    state: OrderBillDetailItemUiState,
    onClick: () -> Unit,
    onRevoke: (() -> Unit)? = null
) {
    // This id differs from the discount_amount id that gets the revoke in BillRow. A detail with
    // this id gets neither a row click nor any action text.
    val isDiscountAmount = state.id == "item_discount_amount"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = state.editable && !isDiscountAmount, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = state.labelResId?.let { stringResource(it) } ?: state.label,
            color = Color(0xFF7A7A7A),
            fontSize = 18.ssp()
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = state.amountText,
            color = Color(0xFF19191C),
            fontSize = 18.ssp(),
            fontWeight = FontWeight.Medium
        )
        // Priority order: item discount shows no action, then a revoke shows the revoke text, then
        // the detail's resource text, then its plain actionText.
        val actionText = when {
            isDiscountAmount -> null
            onRevoke != null -> stringResource(com.selvero.xyxpos.core.R.string.core_common_revoke)
            else -> state.actionTextResId?.let { stringResource(it) } ?: state.actionText
        }
        // The action text is clickable if it can revoke or if the detail is editable. A revoke
        // runs instead of, never together with, the row's onClick.
        actionText?.let {
            Text(
                text = it,
                modifier = Modifier
                    .clickable(
                        enabled = onRevoke != null || state.editable,
                        onClick = {
                            if (onRevoke != null) {
                                onRevoke()
                            } else {
                                onClick()
                            }
                        }
                    )
                    .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
                color = Color(0xFFFF5C00),
                fontSize = 17.ssp()
            )
        }
    }
}

/**
 * One received payment with label, amount and optional action text. Its clickability comes only
 * from state.canRevoke, which OrderSummaryCard has already masked.
 */
@Composable
private fun ReceivedRow(state: OrderReceivedPaymentUiState, onRevoke: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(state.label, color = Color(0xFF1A1C1E), fontSize = 20.ssp())
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = state.amountText,
            color = Color(0xFF19191C),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium
        )
        (state.actionTextResId?.let { stringResource(it) } ?: state.actionText)?.let {
            // The text is orange and clickable when canRevoke is true, and grey and inert
            // otherwise. maxLines = 1 keeps a long label from wrapping the row.
            Text(
                text = it,
                modifier = Modifier
                    .padding(start = 12.sdp())
                    .clickable(enabled = state.canRevoke, onClick = onRevoke),
                color = if (state.canRevoke) Color(0xFFFF5C00) else Color(0xFF9A9FA8),
                fontSize = 18.ssp(),
                maxLines = 1
            )
        }
    }
}

@Preview(
    name = "OrderSummaryCard",
    widthDp = 480,
    showBackground = true,
    backgroundColor = 0xFFF7F9F9
)
@Composable
private fun OrderSummaryCardPreview() {
    // The preview passes one manual fee with feeId 1, so withManualAdditionalFeeItems adds an
    // "additional_1" detail to the fee group.
    val pageState = previewOrderPageState()
    OrderSystemTheme {
        // The callbacks are no-ops, so pressing controls in the preview changes no data.
        // onManualAdditionalFeesChanged returns true without storing anything.
        OrderSummaryCard(
            totalDueText = pageState.totalDueText,
            billRows = pageState.billRows,
            receivedAmountText = pageState.receivedAmountText,
            receivedRows = pageState.receivedRows,
            revokedRows = pageState.revokedRows,
            eraseOptions = pageState.settlementConfig.eraseConfigs.toEraseOptions(
                selectedId = pageState.settlementConfig.eraseConfigs.firstOrNull()?.id,
                amountBeforeErase = BigDecimal("86.35")
            ),
            manualAdditionalFees = listOf(
                OrderManualAdditionalFeeUiState(
                    feeId = 1L,
                    label = "包装费",
                    amount = BigDecimal("3.0"),
                    maxAmount = BigDecimal("20.0")
                )
            ),
            printCheckoutTicket = pageState.printCheckoutTicket,
            remainingAmountText = pageState.remainingAmountText,
            onPrintCheckoutTicketChange = {},
            onEraseOptionSelected = {},
            onManualAdditionalFeesChanged = { true },
            onReceivedRowRevoke = {},
            primaryActionText = "Pay",
            primaryActionEnabled = true,
            onPrimaryAction = {}
        )
    }
}
