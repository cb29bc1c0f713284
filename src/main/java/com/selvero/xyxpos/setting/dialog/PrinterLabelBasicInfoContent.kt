/*
 * Renders the basic-info section of a label printer's configuration dialog: a printer-type row,
 * the printer name, the connection method, the connection form and a paper-size picker. Every row
 * reads from the immutable uiState and reports each edit by passing a copy with one changed field
 * to onUiStateChange. No state is kept here, so a change only appears once the caller stores the
 * emitted state and recomposes with it. Picking a connection method does not change that field
 * directly; it only sets an overlay for the caller to handle.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.toSettingLabel

/**
 * Emits its rows with no wrapping layout, so the caller's container decides how they stack and how
 * far apart they sit. Each callback copies the uiState given to this composition, so edits build
 * on whatever state the caller last passed in.
 */
@Composable
fun PrinterLabelBasicInfoContent(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    // Display-only: shows the output type's label with a check badge and takes no clicks.
    PrinterLabelTypeRow(uiState.outputType.toSettingLabel())
    PrinterEditableRow(
        label = stringResource(R.string.setting_ui_printer_name),
        value = uiState.printerName,
        placeholder = stringResource(R.string.setting_ui_enter_printer_name),
        onValueChange = { value -> onUiStateChange(uiState.copy(printerName = value)) },
    )
    // Sets overlay to ConnectionMethod and leaves connectionMethod as it is, so the displayed
    // value changes only when some other state update sets it.
    PrinterClickableRow(
        label = stringResource(R.string.setting_ui_connection_method),
        value = uiState.connectionMethod.toSettingLabel(),
        onClick = {
            onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.ConnectionMethod))
        },
    )
    // Gets the same state and callback, so its edits go through the same copy-and-report path as
    // the rows here.
    PrinterConnectionFormContent(uiState = uiState, onUiStateChange = onUiStateChange)
    PrinterLabelPaperSpecRow(
        option = uiState.paperSpec,
        onSpecSelected = { spec -> onUiStateChange(uiState.copy(paperSpec = spec)) },
    )
}

/**
 * A static row whose check badge is always drawn, so it marks the shown type rather than offering
 * a choice.
 */
@Composable
private fun PrinterLabelTypeRow(label: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(18)))
            .padding(horizontal = sdp(20), vertical = sdp(20)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the spare width, which pushes the badge and the type label to the row's
        // end.
        Text(
            text = stringResource(R.string.setting_ui_printer_type),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
        )
        Box(
            modifier = Modifier
                .size(sdp(24))
                .background(Color(0xFFFF6A00), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Check,
                contentDescription = null,
                modifier = Modifier.size(sdp(16)),
                tint = Color.White,
            )
        }
        Spacer(modifier = Modifier.width(sdp(10)))
        Text(
            text = label,
            color = Color(0xFF111827),
            fontSize = ssp(22),
        )
    }
}

@Composable
private fun PrinterLabelPaperSpecRow(
    option: PrinterPaperSpecOption,
    onSpecSelected: (PrinterPaperSpecOption) -> Unit,
) {
    // A fixed list in display order. If uiState.paperSpec holds a value not in this list, no item
    // is shown as selected.
    val options = listOf(
        PrinterPaperSpecOption.LABEL_40_X_30,
        PrinterPaperSpecOption.LABEL_50_X_30,
        PrinterPaperSpecOption.LABEL_50_X_40,
        PrinterPaperSpecOption.LABEL_40_X_50,
        PrinterPaperSpecOption.LABEL_40_X_60,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(sdp(18)))
            .padding(horizontal = sdp(20), vertical = sdp(20)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.setting_ui_paper_width),
            modifier = Modifier.weight(1f),
            color = Color(0xFF111827),
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
        )
        // With the title at weight 1f, this row gets three quarters of the width. horizontalScroll
        // lets the five items scroll when they do not fit.
        Row(
            modifier = Modifier
                .weight(3f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(sdp(20)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // replace turns every lowercase "x" in the label into "*", so a label "40x30" would
            // show as "40*30". Selection is decided by equality with the current option.
            options.forEach { item ->
                PrinterLabelPaperSpecItem(
                    text = item.toSettingLabel().replace("x", "*"),
                    selected = item == option,
                    onClick = { onSpecSelected(item) },
                )
            }
        }
    }
}

/**
 * The whole row is clickable, both the circle and the text, and the click reports just this item.
 */
@Composable
private fun PrinterLabelPaperSpecItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(sdp(10)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A selected item is a filled orange circle with a zero-width transparent border. An
        // unselected one is transparent with a 1.5 light-grey ring. Both are 24 in size, so
        // changing the selection does not move the items.
        Box(
            modifier = Modifier
                .size(sdp(24))
                .background(if (selected) Color(0xFFFF6A00) else Color.Transparent, CircleShape)
                .border(
                    width = if (selected) sdp(0) else sdp(1.5f),
                    color = if (selected) Color.Transparent else Color(0xFFE4E4E4),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(sdp(16)),
                    tint = Color.White,
                )
            } else {
                // The Box's size is fixed by size(sdp(24)), so this 1-unit spacer does not change
                // the circle's layout.
                Spacer(modifier = Modifier.size(sdp(1)))
            }
        }
        Text(
            text = text,
            color = Color(0xFF111827),
            fontSize = ssp(22),
        )
    }
}

/**
 * Builds a LABEL state from the factory with no local device type and forces ETHERNET as the
 * connection method. The no-op callback means clicks in the preview change nothing.
 */
@Preview(name = "PrinterLabelBasicInfoContent", showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
private fun PrinterLabelBasicInfoContentPreview() {
    OrderSystemTheme {
        PrinterLabelBasicInfoContent(
            uiState = com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory.create(
                com.selvero.xyxpos.core.print.model.PrinterOutputType.LABEL,
                localDeviceType = null,
            ).copy(
                connectionMethod = com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption.ETHERNET,
            ),
            onUiStateChange = {},
        )
    }
}
