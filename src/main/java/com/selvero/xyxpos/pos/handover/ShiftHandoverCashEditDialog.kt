/*
 * Shows a dialog where the cash amount handed over for a shift can be corrected and saved. The
 * outer composable holds the typed text. It runs each edit through CoreMoneyInput.filter and, on
 * confirm, parses the text and saves the amount through ShiftCashStore on the IO dispatcher. The
 * inner content composable is stateless: it only renders the value and forwards edits and button
 * clicks. After a successful save, the caller is first told the new amount and then the dialog is
 * dismissed; a failed save or an unparsable entry only shows a toast and leaves the dialog open.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.R as CoreR
import com.hjq.toast.Toaster

import java.math.BigDecimal
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateful entry point: it owns the editable text and the save coroutine. onModified fires only
 * after the store call returns without throwing, and always before onDismiss.
 */
@Composable
fun ShiftHandoverCashEditDialog(
    shiftId: String,
    initialAmount: BigDecimal,
    onDismiss: () -> Unit,
    onModified: (BigDecimal) -> Unit,
) {
    // Captured during composition so that strings for toasts can still be resolved inside the
    // coroutine after it resumes from the IO call.
    val cx = LocalContext.current
    // This scope is cancelled when the dialog leaves composition, which is why the catch below
    // must let cancellation through.
    val scope = rememberCoroutineScope()

    // Keyed on initialAmount, so a new initial amount from the caller discards whatever was typed.
    // A negative amount is clamped first, so -5 is shown as the formatted form of zero.
    val valueState = remember(initialAmount) {
        mutableStateOf(
            CoreMoneyFormatter.formatNumber(initialAmount.coerceAtLeast(BigDecimal.ZERO))
        )
    }

    AutoSizeDialog(onDismiss) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                true,
                Color(0xB3121119),
                false,
                widthDp = 900f,
                heightDp = 400f,
                cornerRadiusDp = 20f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
            // The field only ever shows what CoreMoneyInput.filter returns for the raw input,
            // limited to 9 integer digits. Confirming with text that parse rejects goes to the run
            // branch instead of saving.
            ShiftHandoverCashEditContent(
                valueText = valueState.value,
                onValueChange = { text ->
                    valueState.value = CoreMoneyInput.filter(text, maxIntegerDigits = 9)
                },
                onDismiss = onDismiss,
                onConfirm = {
                    CoreMoneyInput.parse(valueState.value)
                        ?.let { amount ->
                            scope.launchIsolated {
                                // 取消异常继续抛出，其余异常作为失败结果处理
                                val result = try {
                                    // Runs the store call off the main thread; the toasts and
                                    // callbacks below run after this returns, back on the scope's
                                    // context.
                                    withContext(Dispatchers.IO) {
                                        ShiftCashStore.saveModifiedHandoverCash(
                                            shiftId = shiftId,
                                            amount = amount
                                        )
                                    }
                                    // Reached only when the save did not throw, so any exception
                                    // from the store becomes a failure result below.
                                    Result.success(Unit)
                                } catch (e: Throwable) {
                                    // Rethrows cancellation so that closing the dialog mid-save
                                    // ends the coroutine silently instead of showing a save-failed
                                    // toast.
                                    if (e is CancellationException) throw e
                                    Result.failure(e)
                                }
                                // The parsed amount, not the raw text, is reported to the caller,
                                // so it matches exactly what was saved.
                                result.onSuccess {
                                    Toaster.show(
                                        cx.getString(R.string.pos_cash_handover_has_been_modified)
                                    )
                                    onModified(amount)
                                    onDismiss()
                                }.onFailure {
                                    // Prefers a message derived from the request failure; if
                                    // requestFailureTextOrNull returns null, the generic
                                    // save-failed text is shown.
                                    Toaster.show(requestFailureTextOrNull(it)?.resolve(cx) ?: cx.getString(R.string.pos_save_failed_please_try_again))
                                }
                            }
                        }
                        ?: run {
                            // Nothing is saved in this case and the dialog stays open, so the user
                            // can correct the entry.
                            Toaster.show(cx.getString(R.string.pos_please_enter_a_valid_amount))
                        }
                }
            )
        }
    }
}

/**
 * Holds no state of its own, so the preview below can render it with a fixed value and no-op
 * callbacks.
 */
@Composable
private fun ShiftHandoverCashEditContent(
    valueText: String,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = 32.sdp,
                vertical = 26.sdp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The close action in the title row uses the same onDismiss as the cancel button. The
        // title text is a literal rather than a string resource.
        CoreDialogTitleRow(onDismiss) {
            Text(text = "修改交班现金")
        }

        Spacer(modifier = Modifier.height(12.sdp))

        Text(
            text = stringResource(R.string.pos_please_enter_the_actual_cash_amount_handed_over_for_this),
            color = Color(0xFF6B7280),
            fontSize = 20.ssp
        )

        Spacer(modifier = Modifier.height(28.sdp))

        // The corner radius of 58 is more than half the height of 88, so the field's ends render
        // as full semicircles.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(88f.sdp),
            shape = RoundedCornerShape(58.sdp),
            color = Color.White,
            border = BorderStroke(1.sdp, Color(0xFFE4E4E4))
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.sdp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = CoreMoneyFormatter.currencySymbol(),
                    color = shiftHandoverOrangeColor,
                    fontSize = 30.ssp,
                    fontWeight = FontWeight.Medium
                )

                Spacer(
                    modifier = Modifier.width(12.sdp)
                )

                // weight(1f) gives the field all the width left after the currency symbol and
                // spacer. The decimal keyboard is only an input hint; the actual restriction comes
                // from onValueChange.
                CoreManagedBasicTextField(
                    value = valueText,
                    onValueChange = onValueChange,
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = Color(0xFF19191C),
                        fontSize = 34.ssp,
                        fontWeight = FontWeight.Medium
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    )
                )
            }
        }

        // 占满剩余空间，使按钮行贴底
        Spacer(modifier = Modifier.weight(1f))

        // Because the weighted spacer above may shrink to nothing, this fixed spacer keeps at
        // least a 24 gap between the input and the buttons.
        Spacer(modifier = Modifier.height(24f.sdp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Takes up the free width, pushing both buttons to the right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            OutlineActionButton(
                text = stringResource(CoreR.string.core_common_cancel),
                onClick = onDismiss,
            )
            Spacer(modifier = Modifier.width(16.sdp))
            // Clicking OK does not close the dialog by itself; closing happens only on a
            // successful save inside onConfirm.
            FilledActionButton(
                text = stringResource(CoreR.string.core_common_ok),
                onClick = onConfirm,
            )
        }
    }
}

/**
 * Renders only the inner content with a fixed value, without the dialog frame or any save logic.
 */
@Preview(name = "现金编辑弹窗 450x250")
@Composable
private fun ShiftHandoverCashEditContentPreview() {
    OrderSystemTheme {
        ShiftHandoverCashEditContent(
            valueText = "30.00",
            onValueChange = {},
            onDismiss = {},
            onConfirm = {}
        )
    }
}
