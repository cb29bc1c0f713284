/*
 * Shows a modal dialog where the user edits a starting cash amount as text and hands a parsed
 * BigDecimal to onConfirm. The text starts from the formatted initialAmount. Each recomposition
 * re-parses it and keeps the result only if isValidCashDrawerInitialAmount accepts it. The confirm
 * button and the keyboard Done action share one guarded confirmAmount lambda. While the caller
 * passes isSubmitting = true, editing, dismissing and confirming are all blocked, so the caller
 * drives that flag. A private pill-shaped button draws both actions, and a preview renders the
 * dialog on a 1920×1080 canvas.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.corebase.R as CoreBaseRes
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.isValidCashDrawerInitialAmount
import java.math.BigDecimal

/**
 * 收银抽屉初始现金金额编辑弹窗。
 */
@Composable
fun SettingCashDrawerInitialAmountDialog(
    initialAmount: BigDecimal,
    isSubmitting: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (BigDecimal) -> Unit,
) {
    // Keyed on initialAmount, so a new amount from the caller replaces the text and discards
    // edits. The same amount keeps the typed text across recompositions.
    val inputState = remember(initialAmount) {
        mutableStateOf(CoreMoneyFormatter.formatNumber(initialAmount, true))
    }
    // A null result covers both text that CoreMoneyInput.parse cannot read and an amount the
    // validator rejects, so confirm is disabled in either case.
    val parsedAmount = CoreMoneyInput.parse(inputState.value)
        ?.takeIf(::isValidCashDrawerInitialAmount)
    val confirmEnabled = parsedAmount != null
    // A single guard shared by the AutoSizeDialog, the BaseDialog, the header close icon and the
    // cancel button, so no close path can fire while a submit is in progress.
    val requestDismiss = {
        if (!isSubmitting) {
            onDismiss()
        }
    }
    // This repeats the checks behind the button's enabled flag because the keyboard Done action
    // calls it directly and does not consult that flag.
    val confirmAmount = {
        if (!isSubmitting && parsedAmount != null) {
            onConfirm(parsedAmount)
        }
    }

    AutoSizeDialog(
        onDismiss = requestDismiss,
    ) {
        // Outside taps do not close this dialog, so closing goes only through the callbacks that
        // route to requestDismiss.
        BaseDialog(
            onDismiss = requestDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = false,
                widthDp = 661f,
                contentPaddingDp = 20f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                CoreDialogHeader(
                    title = stringResource(R.string.setting_current_shift_cash_initial_amount),
                    onClose = requestDismiss,
                    titleFontSize = 32f,
                    closeIconSize = 30,
                    titleFontWeight = FontWeight.SemiBold,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 32.sdp(), vertical = 28.sdp()),
                    verticalArrangement = Arrangement.spacedBy(24.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The state holds the filtered text rather than the raw keystrokes, so
                    // parsedAmount above is always derived from filtered input.
                    CoreManagedOutlinedTextField(
                        value = inputState.value,
                        onValueChange = { value ->
                            if (!isSubmitting) {
                                // Each edit is passed through the money filter with at most nine
                                // integer digits before it is stored. Edits arriving while
                                // submitting are dropped even though the field is also disabled.
                                inputState.value = CoreMoneyInput.filter(value, maxIntegerDigits = 9)
                            }
                        },
                        enabled = !isSubmitting,
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(
                            color = Color(0xFF111827),
                            fontSize = 26.ssp(),
                            fontWeight = FontWeight.Medium,
                        ),
                        leadingContent = {
                            Text(
                                text = CoreMoneyFormatter.currencySymbol(),
                                color = Color(0xFF6D6D72),
                                style = MaterialTheme.typography.titleLarge,
                                fontSize = 30.ssp(),
                            )
                        },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Decimal,
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = { confirmAmount() }),
                    )
                    // With End arrangement, cancel and confirm sit together at the right edge.
                    // Each button adds 14.sdp of start padding, which forms the gap between them.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.End,
                    ) {
                        CashInitialAmountActionButton(
                            text = stringResource(CoreBaseRes.string.core_action_cancel),
                            isPrimary = false,
                            enabled = !isSubmitting,
                            onClick = requestDismiss,
                        )
                        // The button needs both a parsed, valid amount and no submit in progress.
                        // Example: with isSubmitting false and invalid text, it renders at 0.45
                        // alpha and ignores taps.
                        CashInitialAmountActionButton(
                            text = stringResource(CoreBaseRes.string.core_action_confirm),
                            isPrimary = true,
                            enabled = !isSubmitting && confirmEnabled,
                            onClick = confirmAmount,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Modifier order matters here. The first padding sits outside the pill background as spacing. The
 * clickable area covers only the pill. The last padding insets the label inside it. A disabled
 * button is faded to 0.45 alpha, and its clickable is switched off so taps do nothing. Width is
 * kept between 150 and 220 sdp, and height is at least 52.sdpAtLeast(44f).
 */
@Composable
private fun CashInitialAmountActionButton(
    text: String,
    isPrimary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(start = 14.sdp())
            .widthIn(min = 150.sdp(), max = 220.sdp())
            .heightIn(min = 52.sdpAtLeast(44f))
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                color = if (isPrimary) Color(0xFFFF5C00) else Color(0xFFF2F4F7),
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.sdp(), vertical = 8.sdp()),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CoreActionButtonText(
            text = text,
            color = if (isPrimary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Uses a fixed 1000.00 amount with no-op callbacks. isSubmitting keeps its false default, so both
 * buttons render enabled.
 */
@Preview(name = "收银抽屉初始现金", widthDp = 1920, heightDp = 1080)
@Composable
private fun SettingCashDrawerInitialAmountDialogPreview() {
    OrderSystemTheme {
        SettingCashDrawerInitialAmountDialog(
            initialAmount = BigDecimal("1000.00"),
            onDismiss = {},
            onConfirm = {},
        )
    }
}
