/*
 * Renders the basic-info section of a printer configuration dialog in Compose as a stateless view
 * over PrinterConfigDialogUiState. Every edit here reports a copy of the current state through
 * onUiStateChange, so the caller must store that copy and pass it back before the change becomes
 * visible. PrinterReceiptBasicInfoContent stacks four parts: a connection-method picker, a name
 * card paired with a connection-specific card, a paper-width card paired with a beep note, and a
 * warning banner. PrinterInfoPair places each pair side by side or stacked. The card helpers share
 * one look: a white rounded row at least 82 sdp high, led by a fixed-width label from
 * PrinterInfoLabel.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogRadioIndicator
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.core.ui.widght.CoreManagedBasicTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import com.selvero.xyxpos.setting.toSettingLabel

/**
 * Fixes which methods the picker offers and their order from left to right. BUILT_IN is left out,
 * so the row can never switch a printer to or from the built-in device.
 */
val PrinterExternalConnectionMethods = listOf(
    PrinterConnectionMethodOption.USB,
    PrinterConnectionMethodOption.ETHERNET,
    PrinterConnectionMethodOption.WIFI,
    PrinterConnectionMethodOption.BLUETOOTH,
)

/**
 * Accent shared by the selected method's border, label and check badge, and by the info glyph in
 * the warning banner.
 */
private val PrinterDesignOrange = Color(0xFFFF5C00)

/**
 * Entry point for the section. stacked is passed unchanged to both PrinterInfoPair calls, so both
 * pairs use the same layout.
 */
@Composable
fun PrinterReceiptBasicInfoContent(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    stacked: Boolean = false,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(18.sdp()),
    ) {
        // When isBuiltInDevice is true the method row is not shown, and the connection method
        // cannot be changed from this content.
        if (!uiState.isBuiltInDevice) {
            PrinterSectionLabel(stringResource(R.string.setting_ui_connection_method))
            PrinterConnectionMethodRow(
                uiState = uiState,
                onUiStateChange = onUiStateChange,
            )
        }
        // The first pair puts the free-text name next to a card chosen by the current connection
        // method.
        PrinterSectionLabel(stringResource(R.string.setting_ui_printer_information))
        PrinterInfoPair(
            stacked = stacked,
            first = { modifier ->
                PrinterTextInputCard(
                    label = stringResource(R.string.setting_ui_printer_name),
                    value = uiState.printerName,
                    placeholder = stringResource(R.string.setting_ui_enter_printer_name),
                    onValueChange = { onUiStateChange(uiState.copy(printerName = it)) },
                    modifier = modifier,
                )
            },
            second = { modifier ->
                PrinterConnectionValueCard(
                    uiState = uiState,
                    onUiStateChange = onUiStateChange,
                    modifier = modifier,
                )
            },
        )
        // The second pair holds the paper-width picker and the beep card. The beep card has no
        // input, so it never calls onUiStateChange.
        PrinterInfoPair(
            stacked = stacked,
            first = { modifier ->
                PrinterPaperWidthCard(
                    uiState = uiState,
                    onUiStateChange = onUiStateChange,
                    modifier = modifier,
                )
            },
            second = { modifier ->
                PrinterBeepCard(modifier = modifier)
            },
        )
        // Rendered on every composition, whatever the connection method or built-in flag.
        PrinterBeepWarning()
    }
}

/**
 * Each slot receives its modifier from this function because weight is only available inside
 * RowScope. Only this function knows whether a Row or a Column is in use, so it builds the
 * modifier and hands it down.
 */
@Composable
private fun PrinterInfoPair(
    stacked: Boolean,
    first: @Composable (Modifier) -> Unit,
    second: @Composable (Modifier) -> Unit,
) {
    // When stacked, each slot fills the full width with a 20 sdp gap between them. Otherwise each
    // slot gets weight 1, so both split the row width minus the 20 sdp gap.
    if (stacked) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(20.sdp()),
        ) {
            first(Modifier.fillMaxWidth())
            second(Modifier.fillMaxWidth())
        }
    } else {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            first(Modifier.weight(1f))
            second(Modifier.weight(1f))
        }
    }
}

/**
 * Draws one equal-width tile per entry in PrinterExternalConnectionMethods and marks the tile that
 * matches uiState.connectionMethod.
 */
@Composable
private fun PrinterConnectionMethodRow(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    // defaultPrinterName is composable because it calls stringResource, so it cannot run inside
    // the click lambda. The defaults are resolved during composition and captured by the lambda
    // instead.
    val currentDefaultName = uiState.connectionMethod.defaultPrinterName()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.Top,
    ) {
        PrinterExternalConnectionMethods.forEach { option ->
            val selected = uiState.connectionMethod == option
            // This tile's default name, captured for the click handler for the same
            // composition-only reason.
            val optionDefaultName = option.defaultPrinterName()
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 72.sdp())
                    .background(Color.White, RoundedCornerShape(7.sdp()))
                    .border(
                        width = 2.sdp(),
                        color = if (selected) PrinterDesignOrange else Color.Transparent,
                        shape = RoundedCornerShape(7.sdp()),
                    )
                    .clickable {
                        // Switching methods clears selectedDeviceKey and printerIp, so a device or
                        // IP picked under the old method is not carried over. Clicking the tile
                        // that is already selected still sends a copy with both cleared.
                        onUiStateChange(
                            uiState.copy(
                                // In create mode a blank or default name follows the newly chosen method
                                printerName = when {
                                    // Outside create mode the name is never touched. In create
                                    // mode a blank name, or one still equal to the old method's
                                    // default, becomes the new method's default. Example: the name
                                    // is still the USB default and WIFI is tapped, so the name
                                    // becomes the WIFI default. A name the user typed stays as it
                                    // is.
                                    uiState.mode != PrinterConfigDialogMode.CREATE -> uiState.printerName
                                    uiState.printerName.isBlank() -> optionDefaultName
                                    uiState.printerName == currentDefaultName -> optionDefaultName
                                    else -> uiState.printerName
                                },
                                connectionMethod = option,
                                selectedDeviceKey = null,
                                printerIp = "",
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The label is kept to one line and given a font-size range from 23 down to 16
                // ssp. Selected tiles show their text in the accent colour and the others in grey.
                CoreAutoSizeText(
                    text = option.designLabel(),
                    modifier = Modifier.padding(horizontal = 8.sdp()),
                    maxFontSize = 23.ssp(),
                    minFontSize = 16.ssp(),
                    fontWeight = FontWeight.Medium,
                    color = if (selected) PrinterDesignOrange else Color(0xFF8C94A2),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                )
                // Only the selected tile gets the small square accent badge with a white check in
                // its bottom-end corner. Its top-start corner is rounded.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(28.sdp())
                            .background(
                                PrinterDesignOrange,
                                shape = RoundedCornerShape(topStart = 8.sdp()),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(18.sdp()),
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks the right-hand card of the first pair from the current connection method. The card's
 * modifier comes from PrinterInfoPair.
 */
@Composable
private fun PrinterConnectionValueCard(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    modifier: Modifier,
) {
    // ETHERNET and WIFI take a typed IP address. USB and BLUETOOTH pick a device from a list.
    // BUILT_IN shows fixed text.
    when (uiState.connectionMethod) {
        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI,
            -> PrinterIpInputCard(
            printerIp = uiState.printerIp,
            onPrinterIpChange = { onUiStateChange(uiState.copy(printerIp = it)) },
            modifier = modifier,
        )

        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH,
            -> {
            // The device list depends on both the output type and the method, so switching between
            // USB and BLUETOOTH yields a different list.
            val options = rememberPrinterDeviceOptions(
                outputType = uiState.outputType,
                connectionMethod = uiState.connectionMethod,
            )
            // A null key, or a key missing from the current list, falls back to the "choose
            // printer" prompt. This is what shows right after a method switch, since the switch
            // clears the key.
            val selectedOption = options.firstOrNull { it.optionKey == uiState.selectedDeviceKey }
            val selectedText = selectedOption?.name ?: stringResource(R.string.setting_ui_choose_printer)
            // Tapping does not change the device itself. It only sets overlay to DeviceChooser in
            // the copied state.
            PrinterClickableInfoCard(
                label = stringResource(R.string.setting_ui_printer_device),
                value = selectedText,
                modifier = modifier,
                onClick = {
                    onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.DeviceChooser))
                },
            )
        }

        // Reached only when the state already holds BUILT_IN, because the method row never sets
        // it. No callback is wired, so nothing here can be edited.
        PrinterConnectionMethodOption.BUILT_IN -> PrinterReadonlyInfoCard(
            label = stringResource(R.string.setting_ui_printer_device),
            value = stringResource(R.string.setting_ui_pos_built_in),
            modifier = modifier,
        )
    }
}

/**
 * The default name per method. It is compared with the current name in PrinterConnectionMethodRow,
 * so a change to these strings changes which names count as untouched defaults. It can only be
 * called during composition.
 */
@Composable
fun PrinterConnectionMethodOption.defaultPrinterName(): String = when (this) {
    PrinterConnectionMethodOption.ETHERNET -> stringResource(R.string.setting_ui_default_ethernet_printer)
    PrinterConnectionMethodOption.WIFI -> stringResource(R.string.setting_ui_default_wifi_printer)
    PrinterConnectionMethodOption.USB -> stringResource(R.string.setting_ui_default_usb_printer)
    PrinterConnectionMethodOption.BLUETOOTH -> stringResource(R.string.setting_ui_default_bluetooth_printer)
    PrinterConnectionMethodOption.BUILT_IN -> stringResource(R.string.setting_ui_default_built_in_printer)
}

/**
 * Tile labels for the picker. BUILT_IN reuses the same string the read-only device card shows.
 */
@Composable
private fun PrinterConnectionMethodOption.designLabel(): String = when (this) {
    PrinterConnectionMethodOption.ETHERNET -> stringResource(R.string.setting_ui_ethernet_port)
    PrinterConnectionMethodOption.WIFI -> stringResource(R.string.setting_ui_wifi)
    PrinterConnectionMethodOption.USB -> stringResource(R.string.setting_ui_usb)
    PrinterConnectionMethodOption.BLUETOOTH -> stringResource(R.string.setting_ui_bluetooth)
    PrinterConnectionMethodOption.BUILT_IN -> stringResource(R.string.setting_ui_pos_built_in)
}

@Composable
private fun PrinterSectionLabel(label: String) {
    Text(
        text = label,
        color = Color(0xFF747B89),
        fontSize = 23.ssp(),
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A single-line text field with the label on the left. While unfocused, the text and the
 * placeholder sit at the end. On focus they move to the start, which keeps the cursor area near
 * the label while typing.
 */
@Composable
private fun PrinterTextInputCard(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
) {
    // Focus is kept in local remembered state, not in uiState. It only drives alignment and resets
    // whenever this card leaves composition.
    var isFocused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 7.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = label)
        CoreManagedBasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 60.sdp())
                .onFocusChanged { isFocused = it.isFocused },
            singleLine = true,
            textStyle = TextStyle(
                color = Color(0xFF343B47),
                fontSize = 22.ssp(),
                textAlign = if (isFocused) TextAlign.Start else TextAlign.End,
                lineHeight = 30.ssp(),
            ),
        ) { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = if (isFocused) Alignment.CenterStart else Alignment.CenterEnd,
            ) {
                // A value of only spaces also counts as blank, so the placeholder shows behind it.
                // The placeholder is drawn before innerTextField in the same Box, so the field
                // draws on top of it.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = Color(0xFF9CA3AF),
                        fontSize = 20.ssp(),
                    )
                }
                innerTextField()
            }
        }
    }
}

//ip输入框
@Composable
private fun PrinterIpInputCard(
    printerIp: String,
    onPrinterIpChange: (String) -> Unit,
    modifier: Modifier,
) {
    // The IP string is passed straight through in both directions. Any formatting or checking is
    // left to IPAddressView, and this card adds nothing beyond the label.
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 7.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = stringResource(R.string.setting_ui_printer_ip))
        IPAddressView(
            value = printerIp,
            onValueChange = onPrinterIpChange,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun PrinterClickableInfoCard(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // clickable is applied before padding, so the whole card, padding included, responds to the
    // tap and not just the text.
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = label)
        // The value is right-aligned in one line with a font-size range from 22 down to 16 ssp, so
        // long device names stay in the row.
        CoreAutoSizeText(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF343B47),
            maxFontSize = 22.ssp(),
            minFontSize = 16.ssp(),
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // The arrow is decorative and has no content description, so the card's label and value
        // are what accessibility services read.
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.sdp())
                .size(24.sdp()),
            tint = Color(0xFF9CA3AF),
        )
    }
}

@Composable
private fun PrinterReadonlyInfoCard(
    label: String,
    value: String,
    modifier: Modifier,
) {
    // Same layout as the clickable card but with plain Text, no click handler and no arrow,
    // marking the value as fixed.
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = label)
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF343B47),
            fontSize = 22.ssp(),
            textAlign = TextAlign.End,
        )
    }
}

//打印机规格
@Composable
private fun PrinterPaperWidthCard(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    modifier: Modifier,
) {
    // Lays out a radio indicator and a label for each paper option in one row after the field
    // label.
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = stringResource(R.string.setting_ui_paper_width))
        // Only RECEIPT_58 and RECEIPT_80 are offered. If paperSpec holds any other value, neither
        // indicator shows as selected.
        listOf(
            PrinterPaperSpecOption.RECEIPT_58,
            PrinterPaperSpecOption.RECEIPT_80,
        ).forEach { option ->
            val selected = uiState.paperSpec == option
            // The indicator and the text label send the same copy, so tapping either one selects
            // the option. Tapping the current option again resends an unchanged spec.
            CoreDialogRadioIndicator(
                selected = selected,
                onClick = { onUiStateChange(uiState.copy(paperSpec = option)) },
            )
            Spacer(modifier = Modifier.width(6.sdp()))
            Text(
                text = option.toSettingLabel(),
                color = Color(0xFF343B47),
                fontSize = 21.ssp(),
                modifier = Modifier.clickable {
                    onUiStateChange(uiState.copy(paperSpec = option))
                },
            )
            // The 28 sdp gap also follows the last option, leaving trailing space at the row end.
            Spacer(modifier = Modifier.width(28.sdp()))
        }
    }
}

@Composable
private fun PrinterBeepCard(
    modifier: Modifier,
) {
    // Shows only a fixed "unavailable" message, up to two lines with a font-size range from 20
    // down to 14 ssp. The card takes no state and has no callback.
    Row(
        modifier = modifier
            .heightIn(min = 82.sdp())
            .background(Color.White, RoundedCornerShape(7.sdp()))
            .padding(horizontal = 20.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PrinterInfoLabel(label = stringResource(R.string.setting_ui_enable_beep))
        CoreAutoSizeText(
            text = stringResource(R.string.setting_printer_beep_unavailable),
            modifier = Modifier.weight(1f),
            color = Color(0xFF8C8C8C),
            maxFontSize = 20.ssp(),
            minFontSize = 14.ssp(),
            maxLines = 2,
        )
    }
}

@Composable
private fun PrinterInfoLabel(label: String) {
    // The fixed 190 sdp width makes every card's value column start at the same offset. Labels are
    // held to one line with a font-size range from 24 down to 17 ssp.
    CoreAutoSizeText(
        text = label,
        modifier = Modifier.width(190.sdp()),
        color = Color(0xFF555D6A),
        maxFontSize = 24.ssp(),
        minFontSize = 17.ssp(),
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

@Composable
private fun PrinterBeepWarning() {
    // A full-width tinted banner with an accent info glyph and a message capped at two lines. It
    // uses fixed colours and reads no state.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF1E8)).border(0.sdp(), Color.Transparent)
            .padding(horizontal = 22.sdp(), vertical = 16.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "ⓘ",
            color = PrinterDesignOrange,
            fontSize = 22.ssp(),
        )
        Text(
            text = stringResource(R.string.setting_ui_beep_warning),
            color = Color(0xFF7C4A2D),
            fontSize = 19.ssp(),
            maxLines = 2,
        )
    }
}
