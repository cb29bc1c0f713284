/*
 * Shows a modal dialog where the user picks how many units of a dish to return and a reason, then
 * passes both to onConfirm. Shop notes from ShopInfoManager are collected as state and turned into
 * the list of return reasons and a default reason. Those two values seed a reason selection state,
 * which OperationReasonSingleSelection edits through onStateChange. The quantity is local state
 * that starts at 1 and is moved by two step buttons. Confirm is enabled only when the resolved
 * reason is non-blank and the quantity lies in 1..quantity.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderProcessDescriptionPolicy
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R as PosR

/**
 * 退菜弹窗：选择退菜数量与退菜原因后确认。
 */
@Composable
fun OrderRefundDishDialog(
    dishName: String,
    quantity: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int, String) -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // reason list follows note changes only while the dialog is visible.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Keyed on shopNotes, so the reason list is rebuilt only when the notes themselves change, not
    // on every quantity tap.
    val returnReasons = remember(shopNotes) {
        shopNotes.toShopNoteTexts(ShopNoteType.RETURN_REASON)
    }
    val defaultReasonText = remember(shopNotes) {
        shopNotes.toDefaultShopNoteText(ShopNoteType.RETURN_REASON)
    }
    // Because the keys are the reason list and the default text, any change to the shop notes
    // rebuilds the selection from the default and drops whatever the user had chosen or typed.
    var reasonSelection by remember(returnReasons, defaultReasonText) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromDefaultReason(
                defaultReason = defaultReasonText,
                reasons = returnReasons
            )
        )
    }
    // Not keyed on quantity, so a later smaller quantity keeps the old count. For example, with
    // quantity 3 and count 3, a drop to 2 disables both increase and confirm until the user steps
    // down.
    var selectedQuantity by remember {
        mutableIntStateOf(1)
    }
    // Recomputed on every recomposition from the current selection and reason list, so canConfirm
    // always reflects the latest choice.
    val selectedReason = reasonSelection.resolvedReason(returnReasons)
    // With quantity 0 the range 1..0 is empty, so confirm stays disabled; both step buttons are
    // disabled too, since 1 > 1 and 1 < 0 are false.
    val canConfirm = selectedReason.isNotBlank() && selectedQuantity in 1..quantity

    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            true,
            Color(0x66221D1F),
            true,
            maxWidthDp = 900f,
            maxHeightDp = 760f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreDialogScaffold(
            title = stringResource(R.string.core_common_return),
            onClose = onDismiss,
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp)
                ) {
                    DialogButton(
                        text = stringResource(R.string.core_common_cancel),
                        backgroundColor = Color.White,
                        textColor = Color(0xFF364153),
                        borderColor = Color(0xFFD1D5DC),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // The cached click lambda reads selectedQuantity through its state delegate
                    // when clicked, so the current count is sent. selectedReason is a plain String
                    // value, so it must be a key or the lambda would send a stale reason.
                    DialogButton(
                        text = stringResource(PosR.string.pos_return),
                        backgroundColor = Color(if (canConfirm) 0xFFFF5C00 else 0xFFE2E8F0),
                        textColor = if (canConfirm) Color.White else Color(0xFF94A3B8),
                        borderColor = Color.Transparent,
                        modifier = Modifier.weight(1f),
                        enabled = canConfirm,
                        onClick = remember(onConfirm, selectedReason) {
                            { onConfirm(selectedQuantity, selectedReason) }
                        }
                    )
                }
            }
        ) {
            Text(
                text = dishName,
                fontSize = 28.ssp,
                color = Color(0xFF364153),
                fontWeight = FontWeight.Medium
            )
            Column(verticalArrangement = Arrangement.spacedBy(12.sdp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(PosR.string.pos_return_qty),
                        fontSize = 26.ssp,
                        color = Color(0xB3364153)
                    )
                    Text(
                        text = "*",
                        fontSize = 26.ssp,
                        color = Color(0xFFFB2C36)
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.sdp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // No keys are needed because the lambda reads the state when clicked. The
                    // repeated check keeps the count at least 1 even if a click lands before
                    // recomposition disables the button.
                    QuantityButton(
                        isIncrease = false,
                        enabled = selectedQuantity > 1,
                        onClick = remember {
                            { if (selectedQuantity > 1) selectedQuantity-- }
                        }
                    )
                    Text(
                        text = selectedQuantity.toString(),
                        fontSize = 28.ssp,
                        color = Color(0xFF1E2939),
                        fontWeight = FontWeight.Medium
                    )
                    // quantity is a captured parameter, so it is a key; otherwise a changed
                    // maximum would leave the old bound in the guard.
                    QuantityButton(
                        isIncrease = true,
                        enabled = selectedQuantity < quantity,
                        onClick = remember(quantity) {
                            { if (selectedQuantity < quantity) selectedQuantity++ }
                        }
                    )
                    // Shows quantity as the upper limit next to the stepper.
                    Text(
                        text = stringResource(PosR.string.pos_up_to_format, quantity),
                        fontSize = 22.ssp,
                        color = Color(0xFF94A3B8)
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.sdp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(PosR.string.pos_return_reason),
                        fontSize = 26.ssp,
                        color = Color(0xB3364153)
                    )
                    Text(
                        text = "*",
                        fontSize = 26.ssp,
                        color = Color(0xFFFB2C36)
                    )
                }
                // The selection state is hoisted here: the child only reports a new state, and
                // this dialog stores it so canConfirm and the counter below see it.
                OperationReasonSingleSelection(
                    reasons = returnReasons,
                    state = reasonSelection,
                    customHint = stringResource(PosR.string.pos_please_enter_a_custom_reason),
                    onStateChange = { reasonSelection = it }
                )
                // The counter appears only while the custom input is shown; its count comes from
                // OrderProcessDescriptionPolicy, and 100 is only the displayed total.
                if (reasonSelection.isCustomReasonInputVisible(returnReasons)) {
                    Text(
                        text = stringResource(
                            PosR.string.pos_reason_character_count_format,
                            OrderProcessDescriptionPolicy.reasonCharacterCount(reasonSelection.customReason),
                            100
                        ),
                        modifier = Modifier.align(Alignment.End),
                        fontSize = 16.ssp,
                        color = Color(0xFF6A7282)
                    )
                }
            }
        }
    }
}

/**
 * The clip comes before clickable, so the press ripple stays inside the rounded square. When
 * disabled, clicks are ignored and the fill and icon tint switch to muted colours.
 */
@Composable
private fun QuantityButton(
    isIncrease: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(48.sdp)
            .clip(RoundedCornerShape(10.sdp))
            .background(
                color = Color(if (enabled) 0xFFF1F5F9 else 0xFFE2E8F0),
                shape = RoundedCornerShape(10.sdp)
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreQuantityActionIcon(
            isIncrease = isIncrease,
            tint = Color(if (enabled) 0xFF364153 else 0xFF94A3B8),
            modifier = Modifier.size(28.sdp)
        )
    }
}

/**
 * The caller's modifier, such as the weight, is applied first, then a minimum height of 76.sdp and
 * a pill shape. The border is always drawn, so callers pass Color.Transparent to hide it.
 */
@Composable
private fun DialogButton(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    borderColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The background and border share CircleShape, so the outline follows the fill. When enabled
    // is false, clickable drops taps, but the colours come only from the caller.
    Box(
        modifier = modifier
            .heightIn(min = 76.sdp)
            .background(backgroundColor, CircleShape)
            .border(1.sdp, borderColor, CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreActionButtonText(
            text = text,
            color = textColor,
            fontSize = 28.ssp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 12.sdp, vertical = 10.sdp)
        )
    }
}

@Preview(showBackground = true, widthDp = 520, heightDp = 420)
@Composable
private fun OrderRefundDishDialogPreview() {
    // OrderSystemTheme supplies the app theme to the preview content, and the padding keeps a
    // margin inside the 520 by 420 preview frame.
    OrderSystemTheme {
        Box(modifier = Modifier.padding(24.sdp)) {
        }
    }
}
