/*
 * Shows a modal dialog that asks which tickets to reprint: a guest check and a kitchen ticket,
 * each a checkbox row, both ticked at the start. The two choices live in local Compose state
 * inside the dialog and reach the caller through onConfirm only when the confirm button is tapped
 * with at least one box ticked. With neither ticked, a red hint appears and the confirm button
 * turns grey and does nothing. Cancel, the close icon, back press and a tap outside are all wired
 * to onDismiss.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

@Composable
fun OrderReprintSelectionDialog(
    onDismiss: () -> Unit,
    onConfirm: (Boolean, Boolean) -> Unit,
) {
    // remember keeps these choices across recompositions but not after the dialog leaves
    // composition, so each time it is shown again both boxes start ticked.
    var guestChecked by remember { mutableStateOf(true) }
    var kitchenChecked by remember { mutableStateOf(true) }
    // Recomputed on every recomposition and false only when both boxes are unticked; it drives the
    // hint, the confirm button colours and the confirm guard together.
    val hasSelection = guestChecked || kitchenChecked
    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            dismissOnBackPress = true,
            scrimColor = Color(0x66221D1F),
            dismissOnClickOutside = true,
            widthDp = 760f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        CoreDialogScaffold(
            title = stringResource(R.string.pos_reprint_selection_title),
            onClose = onDismiss,
            showDivider = false,
            contentSpacing = 12.dp,
            titleBottomSpacing = 8.dp,
            actionsTopSpacing = 8.dp,
            bottomPadding = 12.dp,
            content = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    ReprintTicketOption(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_guest_check),
                        checked = guestChecked,
                        onCheckedChange = { guestChecked = it },
                    )
                    ReprintTicketOption(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_kitchen_ticket),
                        checked = kitchenChecked,
                        onCheckedChange = { kitchenChecked = it },
                    )
                    // Shown only in the empty case, so the layout grows by one line when the last
                    // box is unticked and shrinks again when either is ticked.
                    if (!hasSelection) {
                        Text(
                            text = stringResource(R.string.pos_select_at_least_one_ticket),
                            color = Color(0xFFD83A3A),
                            fontSize = 20.ssp(),
                        )
                    }
                }
            },
            actions = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.Top,
                ) {
                    OrderOperationDialogButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        color = Color(0xFFEDEDED),
                        textColor = Color(0xFF5B5F66),
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss,
                    )
                    // The button still receives a click handler when greyed, so the check inside
                    // onClick is what stops a confirm with nothing selected.
                    OrderOperationDialogButton(
                        text = stringResource(R.string.pos_confirm_reprint),
                        color = if (hasSelection) Color(0xFFFF5C00) else Color(0xFFE2E2E2),
                        textColor = if (hasSelection) Color.White else Color(0xFF919191),
                        modifier = Modifier.weight(1f),
                        onClick = {
                            if (hasSelection) {
                                // Arguments go in guest-then-kitchen order, e.g. only the kitchen
                                // ticket ticked gives (false, true). The dialog does not close
                                // itself here; hiding it is left to the caller.
                                onConfirm(guestChecked, kitchenChecked)
                            }
                        },
                    )
                }
            },
        )
    }
}

/**
 * Holds no state of its own: both a tap on the whole row, which inverts the current value, and the
 * checkbox's own callback report the new value to the parent. The parent's state therefore stays
 * the only record of what is ticked.
 */
@Composable
private fun ReprintTicketOption(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = Color(0xFFFF5C00),
            ),
        )
        Text(
            text = text,
            modifier = Modifier.padding(start = 12.sdp()),
            color = Color(0xFF19191C),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Renders the dialog inside the app theme with no-op callbacks, so both boxes appear ticked and
 * the confirm button is in its active colours.
 */
@Preview(name = "Reprint Dialog 1080x1920", widthDp = 411, heightDp = 731)
@Composable
private fun OrderReprintSelectionDialogPreview() {
    OrderSystemTheme {
        OrderReprintSelectionDialog(
            onDismiss = {},
            onConfirm = { _, _ -> },
        )
    }
}
