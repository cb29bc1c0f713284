/*
 * Shows a dialog for waiving an order's charge, where the user picks or types a reason before
 * confirming. OrderFreeOrderDialog wraps the content in the shared discount dialog frame and
 * passes the same onDismiss to both the frame and the header's close control. The content keeps a
 * local reason-selection state, seeded from selectedReason and the uiState's reason list and
 * default. OperationReasonSingleSelection edits that state, and the confirm button sends the
 * resolved reason, trimmed, to onConfirm.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderFreeOrderDialogUiState

/**
 * Caps the frame's width at 900 and hands every parameter through to the content unchanged.
 */
@Composable
fun OrderFreeOrderDialog(
    uiState: OrderFreeOrderDialogUiState,
    selectedReason: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    OrderDiscountDialogFrame(
        onDismiss = onDismiss,
        maxWidth = 900f,
    ) {
        OrderFreeOrderDialogContent(
            uiState = uiState,
            selectedReason = selectedReason,
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}

/**
 * For the title, custom-reason hint and button label, a non-null resource id takes precedence over
 * the matching plain string in uiState.
 */
@Composable
private fun OrderFreeOrderDialogContent(
    uiState: OrderFreeOrderDialogUiState,
    selectedReason: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val reasons = uiState.reasons
    val defaultReason = uiState.defaultReason
    // Keying remember on all three inputs rebuilds the selection whenever the caller's reason, the
    // list or the default changes. User edits survive recompositions that leave those keys
    // unchanged.
    var reasonUiState by remember(selectedReason, reasons, defaultReason) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromExistingReason(
                reason = selectedReason,
                reasons = reasons,
                defaultReason = defaultReason,
            ),
        )
    }
    // Reassigns the selection from the same three inputs whenever any of them changes. Local edits
    // made since then are replaced.
    CoreLaunchedEffect(selectedReason, uiState.reasons, uiState.defaultReason) {
        reasonUiState = OperationReasonSelectionUiState.fromExistingReason(
            reason = selectedReason,
            reasons = uiState.reasons,
            defaultReason = uiState.defaultReason,
        )
    }
    // Worked out again on every recomposition, so the button's enabled flag and the value sent on
    // click follow each change of selection.
    val resolvedReason = reasonUiState.resolvedReason(uiState.reasons)

    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        OrderDiscountDialogHeader(
            title = uiState.titleResId?.let { stringResource(it) } ?: uiState.title,
            onDismiss = onDismiss,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.sdp(), vertical = 32.sdp()),
            verticalArrangement = Arrangement.spacedBy(20.sdp()),
        ) {
            // The label and its red asterisk appear only when preset reasons exist. With an empty
            // list, only the selection control and the button are shown.
            if (uiState.reasons.isNotEmpty()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.pos_reason_for_selection),
                        color = Color(0xB3364153),
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Normal,
                    )
                    Text(
                        text = "*",
                        color = Color(0xFFFB2C36),
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Normal,
                    )
                }
            }
            // Each change reported by the control replaces the local state, which triggers the
            // recomposition that refreshes resolvedReason.
            OperationReasonSingleSelection(
                reasons = uiState.reasons,
                state = reasonUiState,
                customHint = uiState.customReasonHintResId?.let { stringResource(it) } ?: uiState.customReasonHint,
                onStateChange = { reasonUiState = it },
            )
            // Stays disabled while the resolved reason is blank or whitespace. A reason of "  no
            // show " reaches onConfirm as "no show".
            OrderDiscountPrimaryButton(
                text = uiState.confirmButtonTextResId?.let { stringResource(it) } ?: uiState.confirmButtonText,
                enabled = resolvedReason.isNotBlank(),
                onClick = { onConfirm(resolvedReason.trim()) },
            )
        }
    }
}

/**
 * Renders the dialog with three preset reasons, a default and an empty selectedReason, using no-op
 * callbacks.
 */
@Preview(name = "拼单免单弹窗")
@Composable
private fun OrderFreeOrderDialogPreview() {
    OrderSystemTheme {
        OrderFreeOrderDialog(
            uiState = OrderFreeOrderDialogUiState(
                title = "免单",
                availableAmount = java.math.BigDecimal("128.00"),
                reasons = listOf("老板请客", "菜品问题", "活动赠送"),
                defaultReason = "老板请客",
            ),
            selectedReason = "",
            onDismiss = {},
            onConfirm = {},
        )
    }
}
