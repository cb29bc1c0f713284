/*
 * Shows a multi-select dialog with one checkbox row for each KdsPrintAction. It edits a local copy
 * of the caller's selection and hands that copy back only when the dialog's confirm action fires.
 * Each row toggle replaces the copy with a new set, and the row background and checkbox both read
 * from it. Dismiss and back both call onDismiss, so unconfirmed edits are dropped.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R

/**
 * KDS 触发打印的动作多选对话框：每行一个 [KdsPrintAction]，带复选框。
 *
 * @param selectedActions 当前已启用的动作集
 * @param onDismiss 关闭对话框
 * @param onConfirm 用户点确定按钮回收选择
 */
@Composable
fun PrinterKdsPrintActionsDialog(
    selectedActions: Set<KdsPrintAction>,
    onDismiss: () -> Unit,
    onConfirm: (Set<KdsPrintAction>) -> Unit,
) {
    // Keyed on selectedActions, so a new input set from the caller resets the working copy and
    // discards pending toggles, while the same set keeps toggles across recompositions.
    val workingSet = remember(selectedActions) { mutableStateOf(selectedActions) }
    // The confirm lambda reads workingSet.value when it is clicked, so it returns the latest
    // toggles rather than the set captured at composition.
    PrinterDetailDialog(
        title = stringResource(R.string.setting_ui_print_policy),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(workingSet.value) },
        onBack = onDismiss,
    ) {
        // Rows follow the declaration order of KdsPrintAction.entries, and keying by enum name
        // keeps each row's identity stable.
        items(
            items = KdsPrintAction.entries,
            key = { it.name },
            contentType = { "kds_action" },
        ) { action ->
            val checked = action in workingSet.value
            // The whole row is the toggle target, so tapping the label also flips the action.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = sdpAtLeast(72, 44f))
                    .background(
                        color = if (checked) Color(0xFFFFF1E8) else Color.White,
                        shape = RoundedCornerShape(sdp(8)),
                    )
                    .toggleable(
                        value = checked,
                        role = Role.Checkbox,
                        onValueChange = { nextValue ->
                            workingSet.value = if (nextValue) {
                                // Set plus returns a new set, and assigning a new instance
                                // triggers recomposition.
                                workingSet.value + action
                            } else {
                                // For example, {COOKING_COMPLETE, PASS_COMPLETE} minus
                                // PASS_COMPLETE leaves {COOKING_COMPLETE}.
                                workingSet.value - action
                            }
                        },
                    )
                    .padding(horizontal = sdp(24), vertical = sdp(12)),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null onCheckedChange makes the checkbox display-only, so the row's toggleable
                // handles each tap once.
                Checkbox(checked = checked, onCheckedChange = null)
                // weight(1f) gives the label the width left after the checkbox and spacing.
                Text(
                    text = stringResource(action.labelRes),
                    color = Color(0xFF48515E),
                    fontSize = ssp(22),
                    lineHeight = ssp(33),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Preview(widthDp = 472, heightDp = 596, showBackground = true)
@Composable
private fun PrinterKdsPrintActionsPreview() {
    // The preview starts with two actions selected, so those rows render checked.
    PrinterKdsPrintActionsDialog(
        selectedActions = setOf(KdsPrintAction.COOKING_COMPLETE, KdsPrintAction.PASS_COMPLETE),
        onDismiss = {},
        onConfirm = {},
    )
}
