/*
 * Shows a dialog where an amount is typed on an on-screen keypad and then confirmed, with a
 * separate button that opens the cash drawer. MenuCashFloatDialog owns the state: it holds the
 * typed amount as a string, captures the staff session and shop token once, and builds the key and
 * submit callbacks. Each key press goes through reduceCashFloatAmount, and the string it returns
 * is what the stateless content and CashFloatAmountInput display. On confirm the string is parsed,
 * and saveCashFloat is launched in a coroutine only if no submission is running and the captured
 * session and token still match the current ones.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.rememberCashDrawerAction
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R

@Composable
fun MenuCashFloatDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val openCashDrawer = rememberCashDrawerAction()
    val scope = rememberCoroutineScope()
    // The input starts at "0" rather than empty, so the confirm button works straight away.
    val amount = remember { mutableStateOf("0") }
    val submittingState = remember { mutableStateOf(false) }
    var isSubmitting by submittingState
    // Both captures are remembered with no keys, so they are read once on first composition and
    // never refreshed; a later change of login or shop shows up as a mismatch in canSubmit, not as
    // a new value here.
    val session = remember {
        PosStaffSession.peekCurrentLoginSession()
    }
    val token = remember {
        ShopDataScope.captureTokenOrNull()
    }
    // Submitting is only allowed while the captured staff session and shop scope are still current.
    val canSubmit: () -> Boolean = {
        session != null &&
                session == PosStaffSession.peekCurrentLoginSession() &&
                token != null &&
                token == ShopDataScope.captureTokenOrNull()
    }
    AutoSizeDialog(onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                scrimColor = Color(0xB3121119),
                widthDp = 661f,
                cornerRadiusDp = 20f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
            // Reads the current string when the key is pressed and writes the reduced result back;
            // CashFloatAmountInput reads amount.value, so it recomposes with the new text.
            val onKey: (String) -> Unit = { key ->
                amount.value = reduceCashFloatAmount(amount.value, key)
            }
            // If the text does not parse, CoreMoneyInput.parse gives null and the tap does
            // nothing, with no message shown.
            val onSubmit: () -> Unit = {
                val submitAmount = CoreMoneyInput.parse(amount.value)
                if (submitAmount != null && !isSubmitting && canSubmit()) {
                    // This is set synchronously on the click, before the coroutine starts, so a
                    // second tap that arrives before the save runs fails the !isSubmitting check
                    // instead of launching a second save.
                    isSubmitting = true
                    // canSubmit is passed as a function rather than a Boolean, so saveCashFloat
                    // can check it again when it runs. submittingState is passed as the
                    // MutableState object, not its current value, so whatever saveCashFloat writes
                    // to it is what the guard above reads. Nothing in this composable sets it back
                    // to false.
                    scope.launchIsolated {
                        saveCashFloat(
                            isCurrent = canSubmit,
                            session = session,
                            shopToken = token,
                            cashReserveAmount = submitAmount,
                            onDismiss = onDismiss,
                            context = context,
                            submitting = submittingState,
                        )
                    }
                }
            }

            MenuCashFloatDialogContent(
                amount = amount,
                onDismiss = onDismiss,
                onKey = onKey,
                onOpenDrawer = openCashDrawer,
                onSubmit = onSubmit
            )
        }
    }
}

/**
 * Holds no state of its own. Everything comes in through the parameters, so the preview can drive
 * it with a fixed amount and no-op callbacks.
 */
@Composable
internal fun MenuCashFloatDialogContent(
    amount: State<String>,
    onDismiss: () -> Unit,
    onKey: (String) -> Unit,
    onOpenDrawer: () -> Unit,
    onSubmit: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        CoreDialogHeader(
            title = stringResource(R.string.pos_cash_float_title),
            onClose = onDismiss,
            horizontalPadding = 41f,
            titleFontSize = 32,
            titleFontWeight = FontWeight.Medium
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 41.sdp, top = 16.sdp, end = 41.sdp, bottom = 24.sdp)
        ) {
            Text(
                text = stringResource(R.string.pos_cash_float_prompt),
                color = Color(0xB319191C),
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(12.sdp))
            CashFloatAmountInput(amount)
            Spacer(modifier = Modifier.height(20.sdp))
            CashFloatKeyboard(onKey)
            Spacer(modifier = Modifier.height(16f.sdp))
            // The drawer button has a fixed width of 200, and the confirm button takes the rest of
            // the row through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(21.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(200.sdp)
                        .height(72f.sdp)
                        .clip(CoreButtonTokens.pillShape)
                        .background(CoreButtonTokens.secondaryContainer)
                        .border(1f.sdp, CoreButtonTokens.primaryContainer, CoreButtonTokens.pillShape)
                        .clickable(onClick = onOpenDrawer),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.pos_cash_float_open_drawer),
                        color = CoreButtonTokens.primaryContainer,
                        fontSize = 24.ssp,
                        fontWeight = FontWeight.Medium
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(72f.sdp)
                        .clip(CoreButtonTokens.pillShape)
                        .background(CoreButtonTokens.primaryContainer)
                        .clickable(onClick = onSubmit),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.pos_cash_float_confirm),
                        color = CoreButtonTokens.primaryContent,
                        fontSize = 24.ssp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

@Composable
private fun CashFloatAmountInput(amount: State<String>) {
    val shape = RoundedCornerShape(58.sdp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.sdp)
            .background(Color.White, shape)
            .border(1.sdp, Color(0xFFE4E4E4), shape)
            .clip(shape)
            .padding(horizontal = 16.sdp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = CoreMoneyFormatter.currencySymbol(),
            color = Color(0xFFFF5C00),
            fontSize = 32.ssp,
            fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.width(18.sdp))
        // An empty string, for example after CLEAR or after DEL removes the last character, is
        // displayed as "0", while the stored value stays empty.
        Text(
            text = amount.value.ifBlank { "0" },
            color = Color(0xFF19191C),
            fontSize = 48.ssp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun CashFloatKeyboard(onKey: (String) -> Unit) {
    val shape = RoundedCornerShape(160.sdp)
    val buttonHeight = Modifier.height(72f.sdp)
    val fontSize = 28.ssp
    Column(verticalArrangement = Arrangement.spacedBy(12.sdp)) {
        // The keypad is four rows of four keys. Every key gets weight(1f), so keys in a row share
        // its width equally.
        cashFloatKeyboardRows.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                row.forEach { item ->
                    CashFloatKeyboardButton(
                        item = item,
                        modifier = Modifier
                            .weight(1f)
                            .then(buttonHeight),
                        shape = shape,
                        fontSize = fontSize,
                        onClick = { onKey(item.label) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CashFloatKeyboardButton(
    item: CashFloatKeyboardItem,
    modifier: Modifier,
    shape: Shape,
    fontSize: TextUnit,
    onClick: () -> Unit
) {
    // The accent sets the background colour, the text colour and, further down, the font weight:
    // Normal keys use Medium, and every other accent uses SemiBold.
    val container = when (item.accent) {
        CashFloatKeyboardAccent.Normal -> Color(0xFFF8F9FD)
        CashFloatKeyboardAccent.Shortcut -> Color(0xFFECF6FF)
        CashFloatKeyboardAccent.Danger -> Color(0xFFFFF1EF)
    }
    val content = when (item.accent) {
        CashFloatKeyboardAccent.Normal -> Color(0xFF19191C)
        CashFloatKeyboardAccent.Shortcut -> Color(0xFF0B57A0)
        CashFloatKeyboardAccent.Danger -> Color(0xFFE4553B)
    }
    Box(
        modifier = modifier
            .clip(shape)
            .background(container)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = when (item.label) {
                "CLEAR" -> stringResource(R.string.pos_cash_float_clear)
                "DEL" -> stringResource(R.string.pos_cash_float_delete)
                else -> item.label
            },
            color = content,
            fontSize = fontSize,
            fontWeight = if (item.accent == CashFloatKeyboardAccent.Normal) {
                FontWeight.Medium
            } else {
                FontWeight.SemiBold
            }
        )
    }
}

/**
 * reduceCashFloatAmount matches the labels "CLEAR", "DEL" and "." exactly, and the button text
 * mapping matches "CLEAR" and "DEL", so renaming a label here changes what that key does.
 */
private val cashFloatKeyboardRows: List<List<CashFloatKeyboardItem>> = listOf(
    listOf(
        CashFloatKeyboardItem("1"),
        CashFloatKeyboardItem("2"),
        CashFloatKeyboardItem("3"),
        CashFloatKeyboardItem("00", CashFloatKeyboardAccent.Shortcut)
    ),
    listOf(
        CashFloatKeyboardItem("4"),
        CashFloatKeyboardItem("5"),
        CashFloatKeyboardItem("6"),
        CashFloatKeyboardItem("000", CashFloatKeyboardAccent.Shortcut)
    ),
    listOf(
        CashFloatKeyboardItem("7"),
        CashFloatKeyboardItem("8"),
        CashFloatKeyboardItem("9"),
        CashFloatKeyboardItem("0000", CashFloatKeyboardAccent.Shortcut)
    ),
    listOf(
        CashFloatKeyboardItem("0"),
        CashFloatKeyboardItem("."),
        CashFloatKeyboardItem("CLEAR"),
        CashFloatKeyboardItem("DEL", CashFloatKeyboardAccent.Danger)
    )
)

/**
 * Works only on the string; parsing happens at submit. Examples: "12" with "000" builds "12000"
 * before filtering; DEL on "" gives "", because dropLast on an empty string returns it empty;
 * CLEAR always gives "", which is different from the starting "0".
 */
private fun reduceCashFloatAmount(currentValue: String, key: String): String {
    return when (key) {
        "CLEAR" -> ""
        "DEL" -> currentValue.dropLast(1)
        "." -> {
            // A decimal point is ignored when the currency has no decimal places, or when the text
            // already contains one. For example, "5.2" followed by "." stays "5.2".
            if (CoreMoneyFormatter.decimalPlaces() == 0 || currentValue.contains('.')) {
                currentValue
            } else {
                CoreMoneyInput.filter(currentValue + ".")
            }
        }

        else -> {
            // A lone "0" is replaced by any key that is not made only of zeros.
            val next = if (currentValue == "0" && key.any { it != '0' }) key else currentValue + key
            // Every digit or shortcut result goes through CoreMoneyInput.filter with a limit of 12
            // integer digits, so shortcuts such as "0000" pass the same check as single digits.
            CoreMoneyInput.filter(next, maxIntegerDigits = 12)
        }
    }
}

/**
 * The preview renders only the content with a fixed amount. Its callbacks do nothing, so keys and
 * buttons have no effect there.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun MenuCashFloatDialogPreview() {
    OrderSystemTheme {
        MenuCashFloatDialogContent(
            amount = remember { mutableStateOf("4158092") },
            onDismiss = {},
            onKey = {},
            onOpenDrawer = {},
            onSubmit = {}
        )
    }
}
