/*
 * Shows a payment-amount dialog: the user builds an amount string, which is parsed into a
 * BigDecimal and handed to onConfirm. The amount can be typed into a text field or, in keypad
 * mode, entered with an on-screen keypad and tapped cash-denomination chips. A dimmed backdrop
 * closes the dialog on tap, and a white card sits on top of it. All edit paths write the single
 * inputText state. Keypad and inline edits go through coerceToMaximumAmount, while chip taps
 * replace the text directly. The confirm button is enabled only while the parsed amount is above
 * zero and not above state.maximumAmount.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.data.shop.ShopCashDenominationRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderPaymentDialogUiState
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * Log tag used when loading the shop cash denominations fails.
 */
private const val PAYMENT_DIALOG_TAG = "OrderPaymentDialog"


/**
 * Keypad layout as four rows of four keys, rendered row by row in the order listed. The CLEAR and
 * DELETE keys have empty labels because PaymentKeyButton draws a string resource or a backspace
 * icon for them instead of the label.
 */
private val PAYMENT_KEYPAD_ROWS = listOf(
    listOf(
        PaymentKey("1", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("2", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("3", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("00", Color(0xFFECF6FF), Color(0xFF0B57A0), FontWeight.SemiBold),
    ),
    listOf(
        PaymentKey("4", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("5", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("6", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("000", Color(0xFFECF6FF), Color(0xFF0B57A0), FontWeight.SemiBold),
    ),
    listOf(
        PaymentKey("7", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("8", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("9", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("0000", Color(0xFFECF6FF), Color(0xFF0B57A0), FontWeight.SemiBold),
    ),
    listOf(
        PaymentKey("0", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey(".", Color(0xFFF8F9FD), Color(0xFF19191C)),
        PaymentKey("", Color(0xFFF8F9FD), Color(0xFF19191C), action = PaymentKeyAction.CLEAR),
        PaymentKey("", Color(0xFFFFF1EF), Color(0xFFFF5C00), FontWeight.SemiBold, PaymentKeyAction.DELETE),
    ),
)

/**
 * Public entry point; state, dismiss and confirm callbacks pass straight through to the window
 * content inside the shared dialog scope.
 */
@Composable
fun OrderPaymentDialog(
    uiState: OrderPaymentDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
) {
    // The scope width of 661 matches the sdp(661) width given to the card Surface below.
    CoreDialogContentScope(
        widthDp = 661f,
    ) {
        OrderPaymentDialogWindowContent(
            state = uiState,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

@Composable
private fun OrderPaymentDialogWindowContent(
    state: OrderPaymentDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
) {
    // The design height is 900 sdp; fitHeight is given a 32 sdp margin and returns the height
    // actually used when space is short.
    val dialogHeight = sdp(900)
    val metrics = LocalComposeWindowMetrics.current
    val resolvedHeight = metrics.fitHeight(dialogHeight, sdp(32))
    // Scaling applies only in keypad mode and only when the fitted height is smaller, e.g. fitted
    // 700 against 900 turns it on. The inline editor always wraps its content.
    val scaleToFit = !state.useInlineAmountEditor && resolvedHeight < dialogHeight
    // Full-window backdrop; a tap anywhere on it dismisses the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.TopStart,
    ) {
        // When scaling, the card is pinned to resolvedHeight so the weighted children below can
        // share that height; otherwise it wraps its content.
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .width(sdp(661))
                .let { if (scaleToFit) it.height(resolvedHeight) else it.wrapContentHeight() }
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(sdp(20)),
            color = Color.White,
        ) {
            OrderPaymentDialogContent(
                state = state,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
                scaleToFit = scaleToFit,
            )
        }
    }
}

@Composable
private fun OrderPaymentDialogContent(
    state: OrderPaymentDialogUiState,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
    scaleToFit: Boolean,
) {
    // Holds the amount as text so partial input such as a trailing "." survives. It is seeded once
    // from initialAmount and later re-seeded only by the effect below.
    var inputText by remember { mutableStateOf(state.initialAmount.toPaymentInputText()) }
    // Set by every edit path (text field, chip, keypad key) so that later initialAmount changes
    // stop overwriting what the user entered.
    var hasUserEditedAmount by remember { mutableStateOf(false) }
    // 现金面值是异步补充的。这里的 key 保证入口更新 quickAmounts 后同一次组合读取最新值。
    var cashReceiptAmounts by remember(
        state.useShopCashDenominations,
        state.quickAmounts,
     ) {
        // Recreated with the current quickAmounts whenever either key changes, so the chips never
        // show a list from a previous state.
        mutableStateOf(state.quickAmounts)
    }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Reruns on each new initialAmount, e.g. 0 then 90.90 moves the text from the value for 0 to
    // the value for 90.90, unless the user has already edited.
    CoreLaunchedEffect(state.initialAmount) {
        if (!hasUserEditedAmount) {
            inputText = state.initialAmount.toPaymentInputText()
        }
    }

    CoreLaunchedEffect(state.useShopCashDenominations, state.quickAmounts) {
        // Without shop denominations the given quickAmounts are shown as they are and the
        // repository is never read.
        if (!state.useShopCashDenominations) {
            cashReceiptAmounts = state.quickAmounts
            return@CoreLaunchedEffect
        }

        if (state.quickAmounts.isNotEmpty()) {
            // 入口已补齐快捷面值时，首帧先直接展示。
            cashReceiptAmounts = state.quickAmounts
        }
        // 等待一帧后再读取门店现金面值。
        withFrameNanos { }
        // After one frame, the list shown is quickAmounts, or the cached repository list when
        // quickAmounts is empty (null cache gives an empty list). That list is shown at once and
        // then replaced by the refreshed list.
        cashReceiptAmounts = try {
            val initialAmounts = state.quickAmounts.ifEmpty {
                ShopCashDenominationRepository.loadCachedCashReceiptAmounts().orEmpty()
            }
            cashReceiptAmounts = initialAmounts
            // No refreshed list keeps the amounts already shown.
            ShopCashDenominationRepository.refreshCashReceiptAmounts() ?: initialAmounts
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other error is logged and the list currently assigned is kept, which is the
            // initial list if the failure came from the refresh.
            CoreLogger.w(PAYMENT_DIALOG_TAG, "现金预设面值读取失败，本次不展示快捷面值 error=${error.message.orEmpty()}")
            cashReceiptAmounts
        }

    }

    // Unparseable or blank text counts as zero, which keeps confirmation disabled.
    val parsedAmount = CoreMoneyInput.parse(inputText) ?: BigDecimal.ZERO
    // Checked on every recomposition, e.g. with maximumAmount 90.90 an input of 90.9 allows
    // confirming while 91 does not.
    val canConfirm = parsedAmount.isAllowedPaymentAmount(maximumAmount = state.maximumAmount)
    // The three spacings shrink in scaled mode to leave more of the fixed height to the keypad
    // rows.
    val contentSpacing = if (scaleToFit) sdp(12f) else sdp(24f)
    val amountSpacing = if (scaleToFit) sdp(16) else sdp(33)
    val keyGap = if (scaleToFit) sdp(10) else sdp(16)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .let { if (scaleToFit) it.fillMaxHeight() else it.wrapContentHeight() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A title resource, when present, takes precedence over the plain title text.
        CoreDialogHeader(
            title = state.titleResId?.let { stringResource(it) } ?: state.title,
            onClose = onDismiss,
            titleColor = Color(0xFFE8E8E8),
            titleFontSize = 32,
            titleFontWeight = FontWeight.Medium,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .let { if (scaleToFit) it.weight(1f) else it.wrapContentHeight() }
                .padding(start = sdp(41), top = contentSpacing, end = sdp(40), bottom = sdp(31)),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(amountSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.pos_still_need_to_pay_format, state.remainingAmount.toCurrencyText()),
                    color = Color(0xB319191C),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    lineHeight = ssp(36),
                )

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(78))
                        .border(sdp(1), Color(0xFFE4E4E4), CircleShape)
                        .padding(horizontal = sdp(22)),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = CoreMoneyFormatter.currencySymbol(),
                            color = Color(0xFFFF5C00),
                            fontSize = ssp(32),
                            fontWeight = FontWeight.Medium,
                        )
                        // The filter first cleans the raw input and then caps it. An edit whose
                        // parsed amount exceeds maximumAmount produces the previous inputText, so
                        // the edit has no effect.
                        if (state.useInlineAmountEditor) {
                            CoreManagedBasicTextField(
                                value = inputText,
                                onValueChange = { input ->
                                    hasUserEditedAmount = true
                                    inputText = input
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = sdp(18)),
                                singleLine = true,
                                textStyle = TextStyle(
                                    color = Color(0xFF19191C),
                                    fontSize = ssp(48),
                                    fontWeight = FontWeight.Medium,
                                ),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                inputFilter = { input ->
                                    CoreMoneyInput.filter(input).coerceToMaximumAmount(
                                        previousValue = inputText,
                                        maximumAmount = state.maximumAmount,
                                    )
                                },
                            )
                        } else {
                            // In keypad mode the amount is read-only text that only the keypad and
                            // chips change.
                            Text(
                                text = inputText,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(start = sdp(18)),
                                color = Color(0xFF19191C),
                                fontSize = ssp(48),
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                }
            }

            // Chips appear only in keypad mode with shop denominations enabled; otherwise the
            // optional notice takes this slot.
            if (!state.useInlineAmountEditor && state.useShopCashDenominations) {
                val cashScrollState = rememberScrollState()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(68))
                        // 内容超宽时用横向滚动承接，避免裁切。
                        .horizontalScroll(cashScrollState),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    cashReceiptAmounts.forEach { amount ->
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .defaultMinSize(minWidth = sdp(80))
                                .border(sdp(1), Color(0xFFFF5C00), CircleShape)
                                .clickable {
                                    hasUserEditedAmount = true
                                    // A chip replaces the whole input rather than adding to it. It
                                    // skips coerceToMaximumAmount, so an amount above the maximum
                                    // is shown but canConfirm stays false.
                                    inputText = amount.toPaymentInputText()
                                }
                                .padding(horizontal = sdp(20), vertical = sdp(10)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CoreEqualWidthSelectionText(
                                text = amount.toCurrencyChipText(),
                                color = Color(0xFFFF5C00),
                                fontSize = ssp(28),
                                minFontSize = ssp(16),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            } else if (!state.useInlineAmountEditor) {
                // The resource notice wins over the plain notice; when both are null nothing is
                // drawn here.
                val accountingNotice = state.accountingNoticeResId?.let { stringResource(it) } ?: state.accountingNotice
                accountingNotice?.let { notice ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            // 高度按最小值保留，文案变长时由背景自然撑开，避免裁切。
                            .heightIn(min = sdp(68))
                            .background(Color(0xFFFFF5EE), RoundedCornerShape(sdp(10)))
                            .padding(horizontal = sdp(12), vertical = sdp(10)),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = notice,
                            color = Color(0xFFFF5C00),
                            fontSize = ssp(20),
                            fontWeight = FontWeight.Medium,
                            lineHeight = ssp(30),
                        )
                    }
                }
            }

            // Keypad area takes a fixed 392 sdp, or in scaled mode an equal weighted share. Each
            // row gets weight 1, so the four rows split that share evenly.
            if (!state.useInlineAmountEditor) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .let { if (scaleToFit) it.weight(1f) else it.height(sdp(392)) },
                    verticalArrangement = Arrangement.spacedBy(keyGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PAYMENT_KEYPAD_ROWS.forEach { row ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .let { if (scaleToFit) it.weight(1f) else it },
                            horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            row.forEach { key ->
                                PaymentKeyButton(
                                    key = key,
                                    scaleToFit = scaleToFit,
                                    modifier = Modifier.weight(1f),
                                ) {
                                    hasUserEditedAmount = true
                                    // Each key press is reduced and then capped. With
                                    // maximumAmount 90.90 and input "90", pressing "00" would give
                                    // 9000, which exceeds the cap, so "90" stays.
                                    inputText = inputText.reduceByKey(key).coerceToMaximumAmount(
                                        previousValue = inputText,
                                        maximumAmount = state.maximumAmount,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The background colour and the click enabling both follow canConfirm, so a disabled
            // button looks and behaves inactive.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = sdp(72f))
                    .background(
                        color = if (canConfirm) Color(0xFFFF5C00) else Color(0xFFE2E2E2),
                        shape = CircleShape,
                    )
                    .clickable(enabled = canConfirm) {
                        // Hides the soft keyboard, which the inline editor may have opened, before
                        // handing off the amount.
                        keyboardController?.hide()
                        // The parsed BigDecimal is passed, not the raw text.
                        onConfirm(parsedAmount)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = state.confirmButtonTextResId?.let { stringResource(it) } ?: state.confirmButtonText,
                    color = if (canConfirm) Color.White else Color(0xFF919191),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Draws one circular key. It is 80 sdp tall normally and fills the row height in scaled mode, with
 * the weight supplied by the caller so keys share the row width equally.
 */
@Composable
private fun PaymentKeyButton(
    key: PaymentKey,
    scaleToFit: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .let { if (scaleToFit) it.fillMaxHeight() else it.height(sdp(80)) }
            .background(key.backgroundColor, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // DELETE shows a backspace icon with a spoken description instead of its empty label.
        if (key.action == PaymentKeyAction.DELETE) {
            val backspaceDescription = stringResource(R.string.pos_backspace)
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.Backspace,
                contentDescription = backspaceDescription,
                modifier = Modifier.size(sdp(40)),
                tint = key.textColor,
            )
        } else {
            val label = when (key.action) {
                // CLEAR shows its localized text; every other key shows its own label.
                PaymentKeyAction.CLEAR -> stringResource(R.string.pos_cash_float_clear)
                else -> key.label
            }
            Text(
                text = label,
                color = key.textColor,
                fontSize = ssp(28),
                fontWeight = key.fontWeight,
            )
        }
    }
}

/**
 * Applies one keypad key to the current text. CLEAR always gives "0". DELETE drops one character
 * and falls back to "0" when nothing is left, e.g. "12.5" gives "12." and "5" gives "0". "." is
 * appended only when the currency has decimal places and the text has no dot yet.
 */
private fun String.reduceByKey(key: PaymentKey): String {
    return when (key.action) {
        PaymentKeyAction.CLEAR -> "0"
        PaymentKeyAction.DELETE -> dropLast(1).ifBlank { "0" }
        PaymentKeyAction.APPEND -> {
            if (key.label == ".") {
                if (CoreMoneyFormatter.decimalPlaces() == 0 || contains(".")) {
                    this
                } else {
                    CoreMoneyInput.filter("$this.")
                }
            } else {
                appendNumericToken(key.label)
            }
        }
    }
}

/**
 * A lone "0" is dropped before appending, so "0" plus key "7" filters "7" rather than "07", while
 * "0.5" keeps its zero. A blank filter result becomes "0".
 */
private fun String.appendNumericToken(token: String): String {
    val normalized = if (this == "0" && !contains(".")) "" else this
    return CoreMoneyInput.filter(normalized + token).ifBlank { "0" }
}


/**
 * Full currency text used for the remaining-amount line.
 */
private fun BigDecimal.toCurrencyText(): String {
    return CoreMoneyFormatter.format(this)
}

/**
 * Compact form used on the denomination chips.
 */
private fun BigDecimal.toCurrencyChipText(): String {
    return CoreMoneyFormatter.formatCompact(this)
}

/**
 * Number without a currency symbol, with trailing zeros trimmed, used as editable input text.
 */
private fun BigDecimal.toPaymentInputText(): String {
    return CoreMoneyFormatter.formatNumber(this, trimTrailingZeros = true)
}

/**
 * The amount must be strictly positive, and a null maximum means no upper bound. With a maximum of
 * 50, 50 passes while 50.01 and 0 fail.
 */
private fun BigDecimal.isAllowedPaymentAmount(maximumAmount: BigDecimal?): Boolean {
    return compareTo(BigDecimal.ZERO) > 0 &&
        (maximumAmount == null || compareTo(maximumAmount) <= 0)
}

/**
 * Returns the text unchanged when there is no maximum, the text is blank or it cannot be parsed.
 * Otherwise a value above the maximum is replaced by previousValue, which rejects that edit.
 */
private fun String.coerceToMaximumAmount(
    previousValue: String,
    maximumAmount: BigDecimal?,
): String {
    if (maximumAmount == null || isBlank()) return this
    val parsedAmount = CoreMoneyInput.parse(this) ?: return this
    return if (parsedAmount > maximumAmount) previousValue else this
}

/**
 * Preview with a zero starting amount; all fields not set here use the state's defaults.
 */
@TabletPreview
@Composable
private fun OrderPaymentDialogCashPreview() {
    OrderSystemTheme {
        OrderPaymentDialog(
            uiState = OrderPaymentDialogUiState(
                title = "",
                titleResId = R.string.pos_payment_dialog_title,
                confirmButtonText = "",
                remainingAmount = BigDecimal("90.90"),
                initialAmount = BigDecimal("0"),
            ),
            onDismiss = {},
            onConfirm = {},
        )
    }
}

/**
 * Preview with shop denominations off and a null notice, so neither chips nor a notice row appear
 * above the keypad.
 */
@TabletPreview
@Composable
private fun OrderPaymentDialogAccountingPreview() {
    OrderSystemTheme {
        OrderPaymentDialog(
            uiState = OrderPaymentDialogUiState(
                title = "",
                titleResId = R.string.pos_accounting_dialog_title,
                confirmButtonText = "",
                remainingAmount = BigDecimal("90.90"),
                initialAmount = BigDecimal("90.90"),
                useShopCashDenominations = false,
                accountingNotice = null,
            ),
            onDismiss = {},
            onConfirm = {},
        )
    }
}
