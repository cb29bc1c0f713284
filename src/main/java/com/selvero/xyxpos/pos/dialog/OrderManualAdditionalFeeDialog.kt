/*
 * Shows a modal where staff type one amount for each manual additional fee on an order and submit
 * them together as a map from fee id to a rounded BigDecimal. The public composable owns the
 * submitting flag and the coroutine scope. It wraps the content in a dialog sized by row count and
 * passes down a confirm handler that runs the suspend onConfirm through orderActionWithNotice,
 * closing only when that call yields true. The content composable keeps each field's raw text in a
 * state map keyed by fee id, filters every keystroke through CoreMoneyInput, and turns text into
 * amounts only when confirm is pressed. While a save runs, the fields, both buttons and dismissal
 * are disabled.
 */
package com.selvero.xyxpos.pos.dialog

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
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
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogFieldStyle
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreMoneyInput
import com.selvero.xyxpos.pos.bean.order.OrderManualAdditionalFeeUiState
import com.selvero.xyxpos.pos.order.orderActionWithNotice
import java.math.BigDecimal

/**
 * 订单手动录入附加费弹窗。
 */
@Composable
fun OrderManualAdditionalFeeDialog(
    items: List<OrderManualAdditionalFeeUiState>,
    onDismiss: () -> Unit,
    onConfirm: suspend (Map<Long, BigDecimal>) -> Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guards against double submission. It is set before the launch and cleared in finally, so an
    // exception or a false result re-enables the form.
    val submitting = remember { mutableStateOf(false) }
    // This is used for the close icon, the cancel button and outside dismissal of both dialog
    // layers, so none of them can close the dialog while a save is running.
    val handleDismiss = {
        if (!submitting.value) {
            onDismiss()
        }
    }
    // Taps are ignored while a save is in flight. The flag is set synchronously before launching,
    // so two taps in the same frame cannot both start a save.
    val handleConfirm: (Map<Long, BigDecimal>) -> Unit = confirm@{ amounts ->
        if (submitting.value) return@confirm
        submitting.value = true
        scope.launchIsolated {
            try {
                // getOrDefault(false) treats a failed Result the same as onConfirm returning
                // false. In both cases the dialog stays open so the user can retry.
                val result = orderActionWithNotice(
                    context = context,
                    actionContext = "保存附加费 amounts=$amounts",
                    failureMessage = com.selvero.xyxpos.pos.R.string.pos_save_failed_please_try_again
                ) { onConfirm(amounts) }
                if (result.getOrDefault(false)) {
                    // This calls onDismiss directly rather than handleDismiss. The submitting flag
                    // is still true at this point, and handleDismiss would silently skip the
                    // close.
                    onDismiss()
                }
            } finally {
                submitting.value = false
            }
        }
    }

    AutoSizeDialog(
        onDismiss = handleDismiss
    ) {
        // Height grows with the number of rows but is capped. One fee gives 210 + 148 = 358, three
        // fees give 654, and four or more give 802, after which the LazyColumn scrolls. An empty
        // list is still sized as one row.
        val dialogHeight = (210f + items.size.coerceIn(1, 4) * 148f)
        BaseDialog(
            onDismiss = handleDismiss,
            config = BaseDialogConfig(
                widthDp = 760f,
                heightDp = dialogHeight,
                background = DialogBackground.ColorBackground(Color.White),
                cornerRadiusDp = 24f
            )
        ) {
            OrderManualAdditionalFeeDialogContent(
                items = items,
                submitting = submitting.value,
                onDismiss = handleDismiss,
                onConfirm = handleConfirm
            )
        }
    }
}

@Composable
private fun OrderManualAdditionalFeeDialogContent(
    items: List<OrderManualAdditionalFeeUiState>,
    submitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Map<Long, BigDecimal>) -> Unit
) {
    // This is remembered without a key, so initial text is read from items only on first
    // composition. A later list with new fee ids shows empty fields for those ids until the user
    // types. Positive amounts are preformatted, while zero or negative amounts start empty so the
    // placeholder shows.
    val inputValues = remember {
        mutableStateMapOf<Long, String>().also { values ->
            items.forEach { item ->
                values[item.feeId] = item.amount
                    .takeIf { it > BigDecimal.ZERO }
                    ?.let { CoreMoneyFormatter.formatNumber(it, true) }
                    .orEmpty()
            }
        }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        CoreDialogHeader(
            title = stringResource(R.string.core_ui_extra_fee),
            onClose = onDismiss,
            showDivider = false
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = sdp(28), top = sdp(20), end = sdp(28), bottom = sdp(24)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(sdp(16))
            ) {
                // Keying by feeId keeps each row tied to its fee if the list reorders. Duplicate
                // feeIds would collide both as LazyColumn keys and as entries in inputValues.
                items(items.size, key = { index -> items[index].feeId }) { index ->
                    val item = items[index]
                    ManualAdditionalFeeInput(
                        state = item,
                        value = inputValues[item.feeId].orEmpty(),
                        enabled = !submitting,
                        onValueChange = { value ->
                            inputValues[item.feeId] = CoreMoneyInput.filter(value)
                        }
                    )
                }
            }

            Spacer(modifier = Modifier.height(sdp(24f)))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(sdp(16f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DialogActionButton(
                    text = stringResource(R.string.core_common_cancel),
                    primary = false,
                    enabled = !submitting,
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                )
                // Every item appears in the submitted map, including untouched ones. Empty or
                // unparseable text becomes zero and negatives become zero. A positive maxAmount
                // caps the value, while a null or non-positive maxAmount leaves it uncapped. The
                // result is then rounded. For example, text "7" with max 5.00 submits round(5.00),
                // and empty text submits round(0).
                DialogActionButton(
                    text = stringResource(
                        if (submitting) R.string.core_common_processing else R.string.core_common_confirm
                    ),
                    primary = true,
                    enabled = !submitting,
                    onClick = {
                        // Each amount is clamped to [0, maxAmount] before rounding.
                        onConfirm(
                            items.associate { item ->
                                item.feeId to (
                                    CoreMoneyInput.parse(inputValues[item.feeId].orEmpty())
                                        ?.coerceAtLeast(BigDecimal.ZERO)
                                        ?.let { amount ->
                                            item.maxAmount
                                                ?.takeIf { max -> max > BigDecimal.ZERO }
                                                ?.let { max -> amount.coerceAtMost(max) }
                                                ?: amount
                                        }
                                        ?: BigDecimal.ZERO
                                    ).let(CoreMoneyFormatter::round)
                            }
                        )
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

@Composable
private fun ManualAdditionalFeeInput(
    state: OrderManualAdditionalFeeUiState,
    enabled: Boolean,
    value: String,
    onValueChange: (String) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(sdp(8)),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A non-null labelResId takes precedence over the plain label text.
            Text(
                text = state.labelResId?.let { id -> stringResource(id) } ?: state.label,
                color = Color(0xFF19191C),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.weight(1f))
            // The "≤ max" hint appears only for a positive maxAmount, matching the condition under
            // which confirm applies the cap.
            state.maxAmount
                ?.takeIf { it > BigDecimal.ZERO }
                ?.let { maxAmount ->
                    Text(
                        text = "≤ ${CoreMoneyFormatter.format(maxAmount, true)}",
                        color = Color(0xFF6B7280),
                        fontSize = ssp(20)
                    )
                }
        }
        // The decimal keyboard type only selects the soft keyboard. Cleaning the input is left to
        // the onValueChange passed in by the content composable.
        CoreManagedOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(88f)),
            enabled = enabled,
            singleLine = true,
            textStyle = TextStyle(
                color = Color(0xFF19191C),
                fontSize = ssp(24),
                fontWeight = FontWeight.Medium
            ),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Decimal
            ),
            placeholder = { Text("0.00") },
            shape = CoreDialogFieldStyle.shape(),
            colors = CoreDialogFieldStyle.colors()
        )
    }
}

@Composable
private fun DialogActionButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // This uses a plain Box with clickable instead of a Material button. When disabled, the
    // colours do not change and only clicks stop, so the "processing" label on the primary button
    // is the visible cue during a save.
    Box(
        modifier = modifier
            .widthIn(min = sdp(150))
            .heightIn(min = sdp(72f))
            .background(
                if (primary) {
                    Color(0xFFFF5C00)
                } else {
                    Color(0xFFF1F2F4)
                },
                CircleShape
            )
            .clickable(
                enabled = enabled,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF4B5563),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = sdp(10), vertical = sdp(8))
        )
    }
}

@Preview(showBackground = true, widthDp = 760)
@Composable
private fun OrderManualAdditionalFeeDialogPreview() {
    OrderSystemTheme {
        // This renders the content directly, without the dialog shell. It shows one capped fee
        // prefilled with 2.50 and one resource-labelled fee whose zero amount starts as an empty
        // field.
        OrderManualAdditionalFeeDialogContent(
            items = listOf(
                OrderManualAdditionalFeeUiState(
                    feeId = 1L,
                    label = "Driver tip",
                    amount = BigDecimal("2.50"),
                    maxAmount = BigDecimal("5.00")
                ),
                OrderManualAdditionalFeeUiState(
                    feeId = 2L,
                    label = "",
                    labelResId = R.string.core_ui_extra_fee,
                    amount = BigDecimal.ZERO
                )
            ),
            submitting = false,
            onDismiss = {},
            onConfirm = {}
        )
    }
}
