/*
 * Renders the KDS printer settings panel: a stepper for the copy count, a switch for automatically
 * printing orders, and a tappable row that summarizes the chosen print actions. The panel holds no
 * state of its own. It shows the values passed in and reports each user change through a callback,
 * so the caller must store the new value and recompose for anything on screen to change.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.CoreDialogSwitch
import com.selvero.xyxpos.setting.R

/**
 * The copies stepper keeps user edits within 1 to 9. A value outside that range is still shown
 * exactly as passed in. The print-actions row only calls onPrintActionsClick and leaves choosing
 * the actions to the caller.
 */
@Composable
fun PrinterKdsSettingsContent(
    copies: Int,
    onCopiesChange: (Int) -> Unit,
    autoPrintOrder: Boolean,
    onAutoPrintOrderChange: (Boolean) -> Unit,
    printActions: Set<KdsPrintAction>,
    onPrintActionsClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.sdp())) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label's weight of 1 takes all the free width, which pushes the minus button, the
            // count and the plus button to the right edge.
            Text(
                text = stringResource(R.string.setting_ui_copies),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            // Decrement is clamped to at least 1, and the button is disabled once copies is 1 or
            // less. For example, copies = 3 sends 2, while copies = 1 greys the button out.
            TextButton(
                onClick = { onCopiesChange((copies - 1).coerceAtLeast(1)) },
                modifier = Modifier.sizeIn(minWidth = 60.sdpAtLeast(44f), minHeight = 60.sdpAtLeast(44f)),
                enabled = copies > 1,
                contentPadding = CoreButtonDefaults.textContentPadding()
            ) { Text("-") }
            Text(text = copies.toString(), fontSize = 24.ssp(), lineHeight = 32.ssp())
            // Increment is clamped to at most 9, and the button is disabled at 9 or more. For
            // example, copies = 8 sends 9, and at 9 the button is greyed out.
            TextButton(
                onClick = { onCopiesChange((copies + 1).coerceAtMost(9)) },
                modifier = Modifier.sizeIn(minWidth = 60.sdpAtLeast(44f), minHeight = 60.sdpAtLeast(44f)),
                enabled = copies < 9,
                contentPadding = CoreButtonDefaults.textContentPadding()
            ) { Text("+") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_kds_auto_print_order),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                lineHeight = 32.ssp(),
            )
            CoreDialogSwitch(
                checked = autoPrintOrder,
                onCheckedChange = onAutoPrintOrderChange,
            )
        }
        // The click handler is placed after the background and before the padding. As a result,
        // the whole padded, rounded row is the touch target, and the ripple draws over the white
        // fill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.sdpAtLeast(44f))
                .background(Color.White, RoundedCornerShape(8.sdp()))
                .clickable(onClick = onPrintActionsClick)
                .padding(horizontal = 24.sdp(), vertical = 16.sdp()),
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.setting_ui_print_policy),
                modifier = Modifier.weight(1f),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.SemiBold,
                lineHeight = 32.ssp(),
            )
            // This loops over the enum entries rather than the set, so labels always appear in
            // declaration order, whatever order the set iterates in. An empty set shows the "none"
            // string instead of blank text. With a weight of 2 against the title's 1, the summary
            // gets two thirds of the width left over.
            Text(
                text = KdsPrintAction.entries.filter { it in printActions }
                    .map { stringResource(it.labelRes) }
                    .joinToString(separator = stringResource(com.selvero.xyxpos.core.R.string.core_kds_print_action_separator))
                    .ifEmpty { stringResource(com.selvero.xyxpos.core.R.string.core_ui_none) },
                modifier = Modifier.weight(2f),
                color = Color(0xFF626262),
                fontSize = 24.ssp(),
                textAlign = TextAlign.End,
                lineHeight = 32.ssp(),
            )
            Text(text = "›", fontSize = 24.ssp(), lineHeight = 32.ssp())
        }
    }
}

/**
 * Every action is selected here, so the summary row shows its longest text, with all labels joined
 * by the separator.
 */
@Composable
private fun PrinterKdsSettingsContentPreview() {
    PrinterKdsSettingsContent(
        copies = 1,
        onCopiesChange = {},
        autoPrintOrder = false,
        onAutoPrintOrderChange = {},
        printActions = KdsPrintAction.entries.toSet(),
        onPrintActionsClick = {},
    )
}
