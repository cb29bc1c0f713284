/*
 * Shows a whole-order discount dialog in which the cashier picks percent or fixed-amount mode,
 * types a value on an on-screen keypad and chooses a reason before confirming. The public
 * composable only wraps the content in the shared discount dialog frame. The content keeps three
 * local drafts (mode, input text and reason selection), seeded from the current discount in the UI
 * state and reseeded whenever that discount or the reason list changes. Each keypad press goes
 * through reduceByDiscountKey, which edits the text and passes it through CoreMoneyInput.filter.
 * The confirm button is enabled only when the parsed value is above zero and a reason resolves to
 * non-blank text.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscountType
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderWholeDiscountDialogUiState

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 整单折扣/金额减免弹窗。
 *
 * 上层传入当前折扣回显和确认回调，弹窗内部只维护模式、输入与原因选择草稿。
 */
@Composable
fun OrderWholeDiscountDialog(
    uiState: OrderWholeDiscountDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (modeId: String, value: BigDecimal, reason: String) -> Unit
) {
    // The frame receives onDismiss so that closing from outside the content behaves the same as
    // the header's close button.
    OrderDiscountDialogFrame(onDismiss,  maxWidth = 900f) {
        OrderWholeDiscountDialogContent(uiState, onDismiss, onConfirm)
    }
}

/**
 * Holds the drafts and derives the value to confirm on every recomposition. Mode is "percent" or
 * "fixed". In percent mode the input is parsed as a plain number, and in fixed mode it is parsed
 * with CoreMoneyInput.parse. Text that is blank or cannot be parsed counts as zero, which keeps
 * confirm disabled. onConfirm receives the mode id, the value exactly as typed (for example 85 for
 * 85%, not 0.85) and the resolved reason.
 */
@Composable
private fun OrderWholeDiscountDialogContent(
    uiState: OrderWholeDiscountDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (modeId: String, value: BigDecimal, reason: String) -> Unit
) {
    // Keyed on currentDiscount, so a new discount from above discards the cashier's unsaved mode
    // choice.
    var selectedModeId by remember(uiState.currentDiscount) {
        mutableStateOf(uiState.currentDiscount.toModeId())
    }
    var discountInput by remember(uiState.currentDiscount) {
        mutableStateOf(uiState.currentDiscount.toDialogInputText())
    }
    // Also keyed on the reason list and default reason, because the selection state is built by
    // matching the existing reason against them.
    var selectedReasonState by remember(uiState.currentDiscount, uiState.reasons, uiState.defaultReason) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromExistingReason(
                reason = uiState.currentDiscount.reason,
                reasons = uiState.reasons,
                defaultReason = uiState.defaultReason
            )
        )
    }
    // Reassigns all three drafts when the same inputs change, so the dialog always reflects the
    // latest discount passed in.
    CoreLaunchedEffect(uiState.currentDiscount, uiState.reasons, uiState.defaultReason) {
        selectedModeId = uiState.currentDiscount.toModeId()
        discountInput = uiState.currentDiscount.toDialogInputText()
        selectedReasonState = OperationReasonSelectionUiState.fromExistingReason(
            reason = uiState.currentDiscount.reason,
            reasons = uiState.reasons,
            defaultReason = uiState.defaultReason
        )
    }
    val discountValue = if (selectedModeId == "percent") {
        discountInput.toBigDecimalOrNull() ?: BigDecimal.ZERO
    } else {
        CoreMoneyInput.parse(discountInput) ?: BigDecimal.ZERO
    }
    // The reason list is passed back in so the selection state can resolve to a concrete reason
    // string, which may be a custom entry.
    val selectedReason = selectedReasonState.resolvedReason(uiState.reasons)
    // Both conditions must hold. For example, "0" with a reason stays disabled, and "5" with a
    // blank custom reason also stays disabled.
    val canConfirm = discountValue > BigDecimal.ZERO && selectedReason.isNotBlank()

    Column(modifier = Modifier.fillMaxWidth()) {
        OrderDiscountDialogHeader(
            title = uiState.titleResId?.let { stringResource(it) } ?: uiState.title,
            onDismiss = onDismiss
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = 40.sdp, top = 32.sdp, end = 40.sdp, bottom = 20.sdp),
            verticalArrangement = Arrangement.spacedBy(20.sdp)
        ) {
            CoreEqualWidthSelectionGrid(
                items = listOf(
                    "percent",
                    "fixed"
                ),
                columns = 2
            ) { modeId, itemModifier ->
                DiscountModeTab(
                    text = if (modeId == "percent") {
                        stringResource(R.string.pos_ui_discount)
                    } else {
                        stringResource(R.string.pos_ui_amount_off)
                    },
                    selected = selectedModeId == modeId,
                    modifier = itemModifier
                ) {
                    // On a mode switch the text already typed is kept but filtered again under the
                    // new mode's rules. Percent allows 2 decimal places, and fixed uses the
                    // filter's default.
                    selectedModeId = modeId
                    discountInput = if (modeId == "percent") {
                        CoreMoneyInput.filter(discountInput, decimalPlaces = 2)
                    } else {
                        CoreMoneyInput.filter(discountInput)
                    }
                }
            }

            Text(
                text = stringResource(R.string.pos_ui_enter_discount),
                color = Color(0xB319191C),
                fontSize = 22.ssp,
                fontWeight = FontWeight.Medium
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(82.sdp)
                    .background(Color(0xFFF9FAFB), RoundedCornerShape(12.sdp))
                    .border(1.sdp, Color(0xFFD7DBE2), RoundedCornerShape(12.sdp))
                    .padding(horizontal = 22.sdp),
                contentAlignment = Alignment.CenterStart
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty draft is displayed as "0", while the value itself stays empty and
                    // therefore counts as zero.
                    Text(
                        text = discountInput.ifBlank { "0" },
                        color = OrderDiscountTextColor,
                        fontSize = 40.ssp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = if (selectedModeId == "percent") "%" else CoreMoneyFormatter.currencySymbol(),
                        modifier = Modifier.padding(start = 8.sdp),
                        color = OrderDiscountAccentColor,
                        fontSize = 28.ssp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Shows the amount the discount can apply to, as supporting text only. The value typed
            // here is not checked against it.
            Text(
                text = stringResource(
                    com.selvero.xyxpos.corebase.R.string.core_dynamic_eligible_amount_format,
                    CoreMoneyFormatter.format(uiState.availableAmount, true)
                ),
                color = OrderDiscountSupportingTextColor,
                fontSize = 20.ssp,
                fontWeight = FontWeight.Medium
            )

            // All three key handlers choose the decimal places the same way: 2 for percent, and
            // the currency's own places for a fixed amount. This keeps a fixed discount in a
            // zero-decimal currency free of a decimal point.
            OrderDiscountNumericKeypad(
                ".",
                onDigitClick = { digit ->
                    val decimalPlaces = if (selectedModeId == "percent") 2 else CoreMoneyFormatter.decimalPlaces()
                    discountInput = reduceByDiscountKey(discountInput, digit, decimalPlaces)
                },
                onBottomLeftClick = {
                    val decimalPlaces = if (selectedModeId == "percent") 2 else CoreMoneyFormatter.decimalPlaces()
                    discountInput = reduceByDiscountKey(discountInput, ".", decimalPlaces)
                },
                onDeleteClick = {
                    val decimalPlaces = if (selectedModeId == "percent") 2 else CoreMoneyFormatter.decimalPlaces()
                    discountInput = reduceByDiscountKey(discountInput, DISCOUNT_INPUT_DELETE, decimalPlaces)
                }
            )

            Column(verticalArrangement = Arrangement.spacedBy(14.sdp)) {
                // The required-field heading appears only when there are preset reasons, but the
                // selection component below is always shown.
                if (uiState.reasons.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = stringResource(R.string.pos_reason_for_selection),
                            color = Color(0xB3364153),
                            fontSize = 24.ssp,
                            fontWeight = FontWeight.Normal
                        )
                        Text(
                            text = "*",
                            color = Color(0xFFFB2C36),
                            fontSize = 24.ssp,
                            fontWeight = FontWeight.Normal
                        )
                    }
                }
                OperationReasonSingleSelection(
                    reasons = uiState.reasons,
                    state = selectedReasonState,
                    customHint = stringResource(R.string.pos_please_enter_a_custom_reason),
                    onStateChange = { selectedReasonState = it }
                )
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 40.sdp, end = 40.sdp, bottom = 32.sdp)
        ) {
            // Confirm sends the parsed value, not the raw text.
            OrderDiscountPrimaryButton(
                text = uiState.confirmButtonTextResId?.let { stringResource(it) } ?: uiState.confirmButtonText,
                enabled = canConfirm
            ) {
                onConfirm(selectedModeId, discountValue, selectedReason)
            }
        }
    }
}

/**
 * A single mode tab. When selected it uses the accent background with white text, otherwise a
 * light grey background with dark grey text. The padding is applied after clickable, so the whole
 * rounded area responds to taps.
 */
@Composable
private fun DiscountModeTab(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 68.sdp)
            .background(
                color = if (selected) OrderDiscountAccentColor else Color(0xFFF4F5F8),
                shape = RoundedCornerShape(12.sdp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.sdp, vertical = 9.sdp),
        contentAlignment = Alignment.Center
    ) {
        CoreEqualWidthSelectionText(
            text = text,
            color = if (selected) Color.White else Color(0xFF4B5563),
            fontSize = 24.ssp,
            minFontSize = 20.sspAtLeast(8f),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Only FIXED_AMOUNT maps to "fixed". Every other type, including NONE and FREE, opens the dialog
 * in percent mode.
 */
private fun OrderSettlementDiscount.toModeId(): String =
    when (type) {
        OrderSettlementDiscountType.FIXED_AMOUNT -> "fixed"
        else -> "percent"
    }

/**
 * NONE and FREE have no editable value, so the input starts empty. A percentage is shown as value
 * times 100: 0.85 × 100.0 is 85.000, which shows as "85", and 0.125 gives "12.5". Fixed amounts
 * use the money formatter.
 */
private fun OrderSettlementDiscount.toDialogInputText(): String =
    when (type) {
        OrderSettlementDiscountType.NONE, OrderSettlementDiscountType.FREE -> ""
        else -> {
            val displayValue = if (type == OrderSettlementDiscountType.PERCENTAGE) {
                value.multiply(BigDecimal("100.0"))
            } else {
                value
            }
            if (type == OrderSettlementDiscountType.PERCENTAGE) {
                toPlainPercentText(displayValue)
            } else {
                CoreMoneyFormatter.formatNumber(displayValue)
            }
        }
    }

private const val DISCOUNT_INPUT_DELETE = "delete"

/**
 * Applies one keypad key to the draft. Delete removes the last character, and deleting from ""
 * leaves "". "." is appended only when decimals are allowed and none is present yet, so "12"
 * becomes "12." but "12.5" stays as it is. A digit replaces a lone "0", so "0" plus "5" gives "5"
 * and not "05". The result is then passed through CoreMoneyInput.filter with the same decimal
 * places.
 */
private fun reduceByDiscountKey(current: String, key: String, decimalPlaces: Int): String {
    val next = when (key) {
        DISCOUNT_INPUT_DELETE -> current.dropLast(1)
        "." -> if (decimalPlaces == 0 || current.contains(".")) current else "$current."
        else -> (if (current == "0") "" else current) + key
    }
    return CoreMoneyInput.filter(next, decimalPlaces)
}

/**
 * Whole numbers are printed through toLong so that a value like 800.0 shows as "800" rather
 * than "8E+2", which is what stripTrailingZeros would give. Fractions are rounded half-up to two
 * places and then stripped, so 12.345 becomes "12.35" and 12.50 becomes "12.5".
 */
private fun toPlainPercentText(value: BigDecimal): String =
    if (value.stripTrailingZeros().scale() <= 0) {
        // Reached only when the stripped value has no fractional part, so toLong drops nothing.
        value.toLong().toString()
    } else {
        value.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }

/**
 * Renders the dialog with a percentage discount, a single preset reason and no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun OrderWholeDiscountDialogPreview() {
    OrderSystemTheme {
        OrderWholeDiscountDialog(
            uiState = OrderWholeDiscountDialogUiState(
                title = "整单折扣",
                availableAmount = BigDecimal("100"),
                currentDiscount = OrderSettlementDiscount(
                    type = OrderSettlementDiscountType.PERCENTAGE,
                    value = BigDecimal("80"),
                    reason = "会员"
                ),
                reasons = listOf("会员")
            ),
            onDismiss = {},
            onConfirm = { _, _, _ -> }
        )
    }
}
