/*
 * Shows a return dialog for one dish: the user steps a return count, a damaged count and a flag,
 * picks a reason, and the dialog reports these through onConfirm. Return reasons come from the
 * shop-note state, and the default reason seeds the reason selection. ReturnQuantityRow draws each
 * stepper from plain bounds, and QuantityButton is its clickable plus/minus cell. Bounds are kept
 * only by disabling buttons, so the dialog keeps the damaged count within the return count itself.
 * When readOnly is true, every control, dismiss and confirm is suppressed.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.toDefaultShopNoteText
import com.selvero.xyxpos.core.data.shop.toShopNoteTexts
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.icon.CoreQuantityActionIcon
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun RefundDishDialog(
    dishName: String,
    quantity: Int,
    onDismiss: () -> Unit,
    onConfirm: (quantity: Int, reason: String, options: DishReturnOptions) -> Unit,
    readOnly: Boolean = false,
) {
    // Collected with lifecycle awareness, so new shop notes recompose the dialog while it is
    // shown.
    val shopNotes by ShopInfoManager.shopNoteState.collectAsStateWithLifecycle()
    // Keyed on shopNotes, so the reason list and default are rebuilt only when the notes change.
    val reasonTexts = remember(shopNotes) { shopNotes.toShopNoteTexts(com.selvero.xyxpos.core.data.shop.ShopNoteType.RETURN_REASON) }
    val defaultReason = remember(shopNotes) { shopNotes.toDefaultShopNoteText(com.selvero.xyxpos.core.data.shop.ShopNoteType.RETURN_REASON) }
    // Keyed on the reason list and default, so a change in shop notes resets the selection to the
    // new default and drops any choice the user made.
    var reasonUiState by remember(reasonTexts, defaultReason) {
        mutableStateOf(
            OperationReasonSelectionUiState.fromDefaultReason(defaultReason, reasonTexts)
        )
    }
    // Starts at 1, the stepper's minimum, so the return count can never be stepped to zero.
    var returnQuantity by remember { mutableIntStateOf(1) }
    var damagedQuantity by remember { mutableIntStateOf(0) }
    // This one toggle is passed to the panel as printKitchen and is sent back as
    // printKitchenTicket on confirm.
    var restockEnabled by remember { mutableStateOf(true) }
    // Recomputed on every recomposition from the current selection and list, so confirm sees the
    // latest text.
    val reason = reasonUiState.resolvedReason(reasonTexts)
    // Outside taps are ignored in read-only mode, so the dialog can only close through the caller.
    OrderActionPanel(
        onDismiss = { if (!readOnly) onDismiss() }
    ) {
        // Confirm needs editing allowed, a non-blank resolved reason and a positive ordered
        // quantity.
        OrderActionPanelContent(
            title = stringResource(R.string.core_common_return),
            confirmEnabled = !readOnly && reason.isNotBlank() && quantity > 0,
            printKitchen = restockEnabled,
            onPrintKitchenChanged = { checked ->
                if (!readOnly) {
                    restockEnabled = checked
                }
            },
            onDismiss = { if (!readOnly) onDismiss() },
            onConfirm = {
                onConfirm(
                    returnQuantity,
                    reason,
                    DishReturnOptions(
                        damagedQuantity = damagedQuantity,
                        printKitchenTicket = restockEnabled
                    )
                )
            },
            subtitle = dishName
        ) {
            // Example: with quantity 3, return 3 and damaged 2, stepping return down to 1 also
            // lowers damaged to min(2, 1) = 1.
            ReturnQuantityRow(
                label = stringResource(com.selvero.xyxpos.pos.R.string.pos_return_qty),
                value = returnQuantity,
                min = 1,
                max = quantity,
                enabled = !readOnly,
                onChange = { value ->
                    returnQuantity = value
                    // The damaged count can never exceed the returned count
                    damagedQuantity = damagedQuantity.coerceAtMost(value)
                }
            )
            // Its upper bound follows the return count, so the plus button disables once damaged
            // equals returned.
            ReturnQuantityRow(
                label = stringResource(com.selvero.xyxpos.pos.R.string.pos_action_damaged_quantity),
                value = damagedQuantity,
                min = 0,
                max = returnQuantity,
                enabled = !readOnly,
                supportingText = stringResource(com.selvero.xyxpos.pos.R.string.pos_action_damaged_stock_hint),
                onChange = { damagedQuantity = it }
            )
            // The section hands back a whole new selection state, which replaces reasonUiState and
            // changes the resolved reason.
            OrderActionReasonSection(
                reasons = reasonTexts,
                state = reasonUiState,
                enabled = !readOnly,
                onChange = { reasonUiState = it }
            )
        }
    }
}

/**
 * Stepper row that never clamps on its own: it passes value ± 1 to onChange and stops at min and
 * max only by disabling the buttons. When supportingText is null, the label gets a red asterisk;
 * otherwise the hint is drawn under it.
 */
@Composable
private fun ReturnQuantityRow(
    label: String,
    value: Int,
    min: Int,
    max: Int,
    enabled: Boolean,
    supportingText: String? = null,
    onChange: (Int) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = sdp(100))
            .background(Color(0xFFF9FAFB), RoundedCornerShape(sdp(14)))
            .padding(horizontal = sdp(28), vertical = sdp(26)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Takes the remaining width, so the label column shrinks and the stepper keeps its size.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = label,
                    color = Color(0xFF364153),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                    lineHeight = ssp(28)
                )
                // Rows without a supporting hint are marked as required
                if (supportingText == null) {
                    Text(
                        text = " *",
                        color = Color(0xFFFB2C36),
                        fontSize = ssp(20),
                        lineHeight = ssp(28)
                    )
                }
            }
            if (supportingText != null) {
                Text(
                    text = supportingText,
                    color = Color(0xFF99A1AF),
                    fontSize = ssp(14),
                    lineHeight = ssp(20)
                )
            }
        }
        // Example: with value 1 and min 1, minus is disabled, so onChange can't get 0.
        QuantityButton(
            isAdd = false,
            enabled = enabled && value > min,
            onClick = { onChange(value - 1) }
        )
        // Fixed width keeps the plus button in place as the number of digits changes.
        Box(
            modifier = Modifier.width(sdp(110)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = value.toString(),
                color = Color(0xFF19191C),
                fontSize = ssp(30),
                fontWeight = FontWeight.Medium,
                lineHeight = ssp(36)
            )
        }
        // Example: with value 2 and max 2, plus is disabled.
        QuantityButton(
            isAdd = true,
            enabled = enabled && value < max,
            onClick = { onChange(value + 1) }
        )
    }
}

/**
 * Square tap target whose clickable is turned off when disabled, with a lighter icon tint to show
 * that state.
 */
@Composable
private fun QuantityButton(
    isAdd: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(sdp(48))
            .clip(RoundedCornerShape(sdp(10)))
            .background(Color.White)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        CoreQuantityActionIcon(
            isIncrease = isAdd,
            modifier = Modifier.size(sdp(28)),
            tint = if (enabled) Color(0xFF6A7282) else Color(0xFFB8BDC7)
        )
    }
}

@Preview
@Composable
private fun RefundDishDialogPreview() {
    OrderSystemTheme {
        // Built with quantity 2, so the return stepper runs from 1 to 2 and the default editable
        // mode is used.
        RefundDishDialog(
            dishName = "叉烧饭",
            quantity = 2,
            onDismiss = {},
            onConfirm = { _, _, _ -> }
        )
    }
}
