/*
 * Shows a dialog where the user picks one print dispatch policy from every value of
 * PrintDispatchPolicy, each drawn as a radio row. The pick is held as a local draft. Tapping a row
 * changes only that draft, and the caller receives it only when the dialog's confirm action fires.
 * Dismissing calls onDismiss and never onConfirm, so the draft is dropped. PrinterDetailDialog
 * supplies the title and the dialog actions, while this function fills its list content.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.toSettingLabel

@Composable
fun PrinterPrintPolicyDialog(
    selectedPolicy: PrintDispatchPolicy,
    onDismiss: () -> Unit,
    onConfirm: (PrintDispatchPolicy) -> Unit,
    onExtra: (() -> Unit)? = null,
) {
    // Keyed on selectedPolicy, so a different policy from the caller resets the draft to it;
    // otherwise the user's taps survive recomposition.
    var currentSelection by remember(selectedPolicy) { mutableStateOf(selectedPolicy) }
    // onExtra is passed through as onBack. List items are keyed by enum name, and enum names are
    // unique, so keys never collide.
    PrinterDetailDialog(
        title = stringResource(R.string.setting_ui_print_policy),
        onDismiss = onDismiss,
        onConfirm = { onConfirm(currentSelection) },
        onBack = onExtra,
        content = {
            val policies = PrintDispatchPolicy.values().toList()
            this.items(
                policies,
                key = { it.name },
                contentType = { "print_policy" },
            ) { policy ->
                val isSelected = currentSelection == policy
                
                // The whole row is the selectable target with radio-button semantics, so a tap
                // anywhere on it sets the draft. The selected row gets its own background and text
                // colors.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = sdp(72))
                        .background(
                            if (isSelected) Color(0xFFFFF1E8) else Color.White,
                            RoundedCornerShape(sdp(8)),
                        )
                        .selectable(
                            selected = isSelected,
                            role = Role.RadioButton,
                            onClick = { currentSelection = policy },
                        )
                        .padding(horizontal = sdp(24), vertical = sdp(12)),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                ) {
                    // The null onClick leaves taps to the row's selectable, so the indicator only
                    // reflects isSelected.
                    CoreDialogRadioIndicator(selected = isSelected, onClick = null)
                    // weight(1f) gives the label the width left after the indicator and the
                    // 16-unit spacing, so long labels wrap instead of widening the row.
                    Text(
                        text = policy.toSettingLabel(),
                        color = if (isSelected) Color(0xFF9A4A19) else Color(0xFF48515E),
                        fontSize = ssp(22),
                        fontWeight = FontWeight.Medium,
                        lineHeight = ssp(33),
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    )
}
