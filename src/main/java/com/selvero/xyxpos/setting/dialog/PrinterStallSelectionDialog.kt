/*
 * Shows a dialog where the user chooses whether kitchen print items cover every stall or only a
 * chosen subset. Two remembered values hold the choice: an all flag, seeded from the initial mode,
 * and a set of ids, seeded from initialIds. Tapping the all row flips the flag. Tapping a stall
 * row leaves all mode and toggles that stall. Confirm reports ALL with an empty set, or SELECTED
 * with the chosen ids, and only does so while the selection passes the validity check.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.data.shop.ShopStallEntity
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCheckboxIndicator
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.core.R as CoreR

/**
 * Confirming does not call onDismiss, so the caller decides whether the dialog closes after
 * onConfirm.
 */
@Composable
fun PrinterStallSelectionDialog(
    stalls: List<ShopStallEntity>,
    initialMode: PrinterKitchenPrintItemsMode,
    initialIds: Set<Long>,
    onDismiss: () -> Unit,
    onConfirm: (PrinterKitchenPrintItemsMode, Set<Long>) -> Unit
) {
    // Uses remember without keys, so this flag is seeded only on first composition. Later changes
    // to initialMode do not reset it while the dialog stays composed.
    var allSelected by remember { mutableStateOf(initialMode == PrinterKitchenPrintItemsMode.ALL) }
    // Like the flag, this set comes from initialIds once and is not resynced when the argument
    // changes.
    var selectedIds by remember { mutableStateOf(initialIds) }
    // A partial selection is only valid if it is non-empty and every id still belongs to a listed stall
    val confirmEnabled = allSelected || (selectedIds.isNotEmpty() && selectedIds.all { value -> stalls.any { it.id == value } })

    BaseDialog(
        onDismiss = onDismiss,
        config = BaseDialogConfig(
            widthDp = 800f,
            background = DialogBackground.ColorBackground(Color.White)
        )
    ) {
        CoreDialogScaffold(
            title = stringResource(R.string.setting_printer_stall_selection),
            onClose = onDismiss,
            scrollable = false,
            actions = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    PrinterDialogOutlineButton(stringResource(CoreR.string.core_common_cancel), onDismiss)
                    Spacer(Modifier.width(16.sdp()))
                    PrinterDialogPrimaryButton(stringResource(CoreR.string.core_common_confirm), {
                        // The same confirmEnabled check gates the button, so a click reaching this
                        // lambda while disabled does nothing.
                        if (confirmEnabled) {
                            // In ALL mode any partial ids are dropped. For example, a stored
                            // selection of {1, 2} with the all box checked is reported as (ALL,
                            // {}).
                            onConfirm(
                                if (allSelected) PrinterKitchenPrintItemsMode.ALL else PrinterKitchenPrintItemsMode.SELECTED,
                                if (allSelected) emptySet() else selectedIds
                            )
                        }
                    }, enabled = confirmEnabled)
                }
            }
        ) {
            // Toggling all leaves selectedIds untouched. Unchecking all therefore brings back the
            // earlier partial selection in the stall checkboxes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { allSelected = !allSelected }
                    .padding(vertical = 16.sdp()),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Passing a null onCheckedChange makes the indicator display only, so taps are
                // handled by the row's clickable.
                CoreDialogCheckboxIndicator(checked = allSelected, onCheckedChange = null)
                Text(stringResource(CoreR.string.core_common_all_stations), fontSize = 26.ssp())
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 430.sdp())
            ) {
                // Keys are stall ids, so ids in stalls must be unique; LazyColumn rejects
                // duplicate keys.
                items(stalls, key = { it.id }) { stall ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Leaving all mode first expands it into every listed id, so the
                                // toggle below unchecks just the tapped stall. For example, with
                                // stalls 1, 2, 3 in all mode, tapping 2 gives {1, 2, 3}, then {1,
                                // 3}.
                                if (allSelected) {
                                    selectedIds = stalls.map { it.id }.toSet()
                                }
                                allSelected = false
                                // Toggles membership. Removing the last id leaves an empty set,
                                // which disables confirm.
                                selectedIds = if (selectedIds.contains(stall.id)) selectedIds - stall.id else selectedIds + stall.id
                            }
                            .padding(vertical = 16.sdp()),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows each stall as checked whenever all mode is on, regardless of
                        // selectedIds.
                        CoreDialogCheckboxIndicator(
                            checked = allSelected || selectedIds.contains(stall.id),
                            onCheckedChange = null
                        )
                        // A null stall name renders as blank text.
                        Text(stall.name.orEmpty(), fontSize = 26.ssp())
                    }
                }
            }
            // With no stalls, the empty view sits below the all row. No id can match a listed
            // stall, so confirm can only be enabled through all mode.
            if (stalls.isEmpty()) {
                CoreEmptyView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(300.sdpAtLeast(160f)),
                    title = stringResource(R.string.setting_no_stations)
                )
            }
        }
    }
}

/**
 * Starts in ALL mode with two sample stalls, so both stall rows render checked.
 */
@Preview
@Composable
private fun PrinterStallSelectionPreview() {
    OrderSystemTheme {
        PrinterStallSelectionDialog(
            stalls = listOf(ShopStallEntity(1, "吧台", 1), ShopStallEntity(2, "热菜", 1)),
            initialMode = PrinterKitchenPrintItemsMode.ALL,
            initialIds = emptySet(),
            onDismiss = {},
            onConfirm = { _, _ -> }
        )
    }
}
