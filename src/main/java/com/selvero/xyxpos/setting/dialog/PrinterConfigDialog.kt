/*
 * Renders the add and edit printer dialog as stateless Compose UI. Every edit leaves through
 * onUiStateChange as a copied PrinterConfigDialogUiState, and nothing changes on screen until the
 * caller feeds that state back. Receipt output moves through two steps, BASIC_INFO and then
 * SCENE_RULES. Other output types, such as labels, submit straight from the basic-info step. The
 * footer's primary button checks the basic info, then either advances the step or calls onSubmit,
 * and sub-dialogs are picked from the state's single overlay field. All sizes come from sdp and
 * ssp auto-size values, which the entry point swaps for a portrait scale.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.ui.adapt.LocalComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.rememberComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.ui.widght.IPAddressView
import com.selvero.xyxpos.core.ui.widght.isValidIpv4Address
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogOverlay
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState
import com.hjq.toast.Toaster

/**
 * Picks the auto-size scale and the sizing mode, then hands all content to
 * PrinterConfigDialogContent. Callers pass isTablet, but portrait orientation alone also turns on
 * fixed sizing. A portrait phone and a landscape tablet therefore both take the fixed-size layout
 * branches, and only the phone also gets the portrait scale.
 */
@Composable
fun PrinterConfigDialog(
    uiState: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
    isTablet: Boolean = false
    ) {
    val configuration = LocalConfiguration.current
    // Read from the current Configuration, so rotating the device recomposes with the other scale
    // and sizing mode.
    val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val base = LocalComposeAutoSize.current
    // A second auto-size built for a 900-wide design that keeps the ambient font scale factor. It
    // is provided only in portrait; landscape keeps base unchanged.
    val scaled = rememberComposeAutoSize(
        designWidthDp = 900f,
        fontScaleFactor = base.fontScaleFactor,
    )

    CompositionLocalProvider(
        LocalComposeAutoSize provides if (isPortrait) scaled else base,
    ) {
        // Resolved under the provided auto size so the line height follows the portrait scale.
        CompositionLocalProvider(
            LocalTextStyle provides LocalTextStyle.current.copy(lineHeight = 30.ssp()),
        ) {
            // True on tablets or in portrait. It is threaded down to select stacked receipt forms,
            // at most two footer buttons per row, and null width and height in BaseDialogConfig
            // instead of fixed design sizes.
            PrinterConfigDialogContent(
                state = uiState,
                onDismiss = onDismiss,
                onUiStateChange = onUiStateChange,
                onDelete = onDelete,
                onPrintTestPage = onPrintTestPage,
                onSubmit = onSubmit,
                fixedDialogSize = isTablet || isPortrait
            )
        }
    }
}

/**
 * Builds the whole dialog from state. Apart from scroll position it holds nothing of its own, so
 * step, overlay and every shown field come from the caller's state.
 */
@Composable
private fun PrinterConfigDialogContent(
    state: PrinterConfigDialogUiState,
    onDismiss: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
    fixedDialogSize: Boolean,
) {
    // Receipt output drives most layout choices below: the larger design size, the full-height
    // column and the two-step flow.
    val isReceiptWizard = state.outputType == PrinterOutputType.RECEIPT
    // Computed on every composition and used as an effect key, so the effect restarts when a new
    // connection method brings a different default name.
    val defaultPrinterName = state.connectionMethod.defaultPrinterName()
    // A new receipt printer without a name gets the default name of its connection method.
    CoreLaunchedEffect(state.mode, state.printerName, state.connectionMethod, defaultPrinterName) {
        // Example: creating a receipt printer and clearing the name field produces a blank
        // printerName. That restarts the effect, which writes the default name back. Edit mode and
        // label output are never touched here.
        if (isReceiptWizard && state.mode == PrinterConfigDialogMode.CREATE && state.printerName.isBlank()) {
            onUiStateChange(state.copy(printerName = defaultPrinterName))
        }
    }

    // AutoSizeDialog wraps both the main BaseDialog and whichever overlay dialog is active. An
    // overlay is composed alongside the main body rather than replacing it.
    AutoSizeDialog(onDismiss = onDismiss) {
        // Without fixed sizing, a receipt uses a 1440 by 900 design size. Other outputs use a 1120
        // width and leave height null; fixed sizing leaves both width and height null.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                widthDp = if (fixedDialogSize) null else if (isReceiptWizard) 1440f else 1120f,
                heightDp = if (fixedDialogSize || !isReceiptWizard) null else 900f,
                background = DialogBackground.ColorBackground(Color(0xFFF4F4F5)),
            ),
        ) {
            // True for label output at any step and for every output at BASIC_INFO. A receipt
            // therefore reaches the KDS or scene-rule branch only on SCENE_RULES.
            val isLabelWizard = state.outputType == PrinterOutputType.LABEL || state.step == PrinterConfigDialogStep.BASIC_INFO
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fixedDialogSize || isReceiptWizard) Modifier.fillMaxHeight() else Modifier)
                    .background(Color(0xFFF4F4F5)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The back arrow exists only on SCENE_RULES and returns to BASIC_INFO. Because it
                // copies the state, everything entered on the first step is kept.
                PrinterDialogHeader(
                    title = when {
                        // Order matters: step is checked before mode. On SCENE_RULES, create and
                        // edit both show the purpose title, or the settings title on a KDS device;
                        // only the basic-info step tells create from edit.
                        state.step == PrinterConfigDialogStep.SCENE_RULES && state.isKdsDevice -> stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_printer_settings)
                        state.step == PrinterConfigDialogStep.SCENE_RULES -> stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_choose_printer_purpose)
                        state.mode == PrinterConfigDialogMode.CREATE -> stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_add_printer_title)
                        else -> stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_printer_settings)
                    },
                    onBack = if (state.step == PrinterConfigDialogStep.SCENE_RULES) {
                        { onUiStateChange(state.copy(step = PrinterConfigDialogStep.BASIC_INFO)) }
                    } else {
                        null
                    },
                    onDismiss = onDismiss,
                )

                // One-sdp divider between the header and the scrolling body.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.sdp())
                        .background(Color(0xFFDCE0E8)),
                )

                // Its height rule is the complement of the outer column's condition. When the
                // outer column fills the height (fixed size or receipt), weight(1f) lets this
                // scrolled area take the space between header and footer; otherwise it is capped
                // at 660 sdp. Keep the two conditions in step.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (!isReceiptWizard && !fixedDialogSize) Modifier.heightIn(max = 660.sdp()) else Modifier.weight(1f))
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 36.sdp(), vertical = 26.sdp()),
                    verticalArrangement = Arrangement.spacedBy(16.sdp()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (isLabelWizard) {
                        PrinterBasicInfoContent(
                            state = state, onUiStateChange = onUiStateChange,
                            fixedDialogSize = fixedDialogSize,
                        )
                    } else {
                        if (state.isKdsDevice) {
                            // KDS devices replace the scene rules with copies, auto-print and
                            // print-action settings. The print-action row only opens the
                            // KdsPrintActions overlay, and confirmed actions are stored in
                            // kitchenScene.
                            PrinterKdsSettingsContent(
                                copies = state.kdsCopies,
                                onCopiesChange = { value ->
                                    onUiStateChange(state.withKdsCopies(value))
                                },
                                autoPrintOrder = state.kdsAutoPrintOrder,
                                onAutoPrintOrderChange = { value ->
                                    onUiStateChange(state.copy(kdsAutoPrintOrder = value))
                                },
                                printActions = state.kitchenScene.kdsPrintActions,
                                onPrintActionsClick = {
                                    onUiStateChange(state.copy(overlay = PrinterConfigDialogOverlay.KdsPrintActions))
                                },
                            )
                        } else {
                            PrinterSceneRulesContent(uiState = state, onUiStateChange = onUiStateChange)
                        }

                    }
                }

                // The footer sits outside the scrolling column, so its buttons stay in view
                // however long the form grows.
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .background(Color(0xFFF4F4F5))
                        .border(1.sdp(), Color(0xFFDCE0E8))
                        .padding(horizontal = 36.sdp(), vertical = 18.sdp()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Cancel is wired to onDismiss, so the first footer button closes the dialog;
                    // deleting goes only through onDelete.
                    PrinterConfigBottomActions(
                        state = state,
                        onDeleteOrCancel = onDismiss,
                        onDelete = onDelete,
                        onPrintTestPage = onPrintTestPage,
                        fixedDialogSize = fixedDialogSize,
                        onSubmit = onSubmit,
                        onUiStateChange = onUiStateChange,
                    )
                }
            }
        }

        // Only one overlay can be open because overlay is a single nullable field. Dismissing any
        // overlay sets it to null. Confirming writes the result and sets overlay to null in the
        // same copy, so one onUiStateChange call both saves and closes.
        when (val overlay = state.overlay) {
            // Confirmed actions replace kitchenScene.kdsPrintActions, the same list the KDS
            // settings row displays.
            PrinterConfigDialogOverlay.KdsPrintActions -> PrinterKdsPrintActionsDialog(
                selectedActions = state.kitchenScene.kdsPrintActions,
                onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                onConfirm = { actions ->
                    onUiStateChange(
                        state.copy(
                            kitchenScene = state.kitchenScene.copy(
                                kdsPrintActions = actions,
                            ),
                            overlay = null,
                        ),
                    )
                },
            )

            PrinterConfigDialogOverlay.ConnectionMethod -> {
                // For a built-in device nothing is drawn for this overlay value, so the connection
                // method cannot be changed from here.
                if (!state.isBuiltInDevice) {
                    // The confirmed method goes through
                    // PrinterConfigDialogStateFactory.changeConnectionMethod rather than a plain
                    // copy. Its returned state, overlay value included, is passed on as is.
                    PrinterConnectionMethodDialog(
                        selectedMethod = state.connectionMethod,
                        onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                        onConfirm = { method ->
                            onUiStateChange(PrinterConfigDialogStateFactory.changeConnectionMethod(state, method))
                        },
                    )
                }
            }

            // Options come from the same call, with the same output type and method, that
            // PrinterConnectionFormContent uses to show the selected name. Confirming stores only
            // the option's key.
            PrinterConfigDialogOverlay.DeviceChooser -> PrinterDeviceChooserDialog(
                options = rememberPrinterDeviceOptions(state.outputType, state.connectionMethod),
                selectedKey = state.selectedDeviceKey,
                onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                onConfirm = { option -> onUiStateChange(state.copy(selectedDeviceKey = option.optionKey, overlay = null)) },
            )

            is PrinterConfigDialogOverlay.PrintPolicy -> PrinterPrintPolicyDialog(
                selectedPolicy = sceneOf(state, overlay.sceneType).dispatchPolicy,
                onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                onConfirm = { policy ->
                    onUiStateChange(updateScene(state, overlay.sceneType) { scene -> scene.copy(dispatchPolicy = policy) }.copy(overlay = null))
                },
            )

            is PrinterConfigDialogOverlay.DocumentRules -> PrinterDocumentRuleDialog(
                rules = sceneOf(state, overlay.sceneType).documentRules,
                onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                onConfirm = { rules ->
                    onUiStateChange(updateScene(state, overlay.sceneType) { scene -> scene.copy(documentRules = rules) }.copy(overlay = null))
                },
            )

            // Unlike the PrintPolicy and DocumentRules overlays, which edit one field of the scene
            // picked by sceneOf and updateScene, this one replaces the whole kitchenScene with the
            // edited copy.
            PrinterConfigDialogOverlay.KitchenConfig -> PrinterKitchenConfigDialog(
                scene = state.kitchenScene,
                onDismiss = { onUiStateChange(state.copy(overlay = null)) },
                onConfirm = { scene -> onUiStateChange(state.copy(kitchenScene = scene, overlay = null)) },
            )


            // No overlay is open, so only the main dialog is shown.
            null -> Unit
        }
    }
}

/**
 * Lays out an optional back button, then the title taking all remaining width, then the close
 * button. With onBack null the title starts at the left padding.
 */
@Composable
private fun PrinterDialogHeader(
    title: String,
    onBack: (() -> Unit)?,
    onDismiss: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 36.sdp(), vertical = 18.sdp()),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .size(48.sdp())
                    .background(Color(0xFFFFF1E8), RoundedCornerShape(8.sdp()))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The back arrow is a text glyph drawn in the accent orange, not an icon resource.
                Text("‹", color = Color(0xFFFF5C00), fontSize = 34.ssp(), fontWeight = FontWeight.Medium)
            }
            Spacer(modifier = Modifier.width(14.sdp()))
        }
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 20.sdp()),
            color = Color(0xFF111827),
            fontSize = 30.ssp(),
            lineHeight = 38.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
        CoreDialogCloseButton(onClick = onDismiss)
    }
}

/**
 * LABEL output gets the label form. Every other output gets the receipt form, which is stacked
 * whenever the dialog uses fixed sizing.
 */
@Composable
private fun PrinterBasicInfoContent(
    state: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    fixedDialogSize: Boolean,
) {
    when (state.outputType) {
        PrinterOutputType.LABEL -> PrinterLabelBasicInfoContent(
            uiState = state,
            onUiStateChange = onUiStateChange,
        )
        else -> PrinterReceiptBasicInfoContent(
            uiState = state,
            onUiStateChange = onUiStateChange,
            stacked = fixedDialogSize,
        )
    }
}

/**
 * Shows the field the chosen connection method needs, matching what validateBasicInfoStep checks
 * for that method. Internal visibility makes it callable across the module.
 */
@Composable
internal fun PrinterConnectionFormContent(
    uiState: PrinterConfigDialogUiState,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
) {
    when (uiState.connectionMethod) {
        // A built-in printer needs no address or device, so nothing is rendered.
        PrinterConnectionMethodOption.BUILT_IN -> Unit
        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH -> {
            val deviceOptions = rememberPrinterDeviceOptions(
                outputType = uiState.outputType,
                connectionMethod = uiState.connectionMethod,
            )
            // If no option matches the stored key, including when the key is null, the row shows
            // the choose-printer prompt instead of a device name.
            val selectedOption = deviceOptions.firstOrNull { it.optionKey == uiState.selectedDeviceKey }
            PrinterClickableRow(
                label = stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_printer_device),
                value = selectedOption?.name ?: stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_choose_printer),
                onClick = { onUiStateChange(uiState.copy(overlay = PrinterConfigDialogOverlay.DeviceChooser)) },
            )
        }
        // IP text is stored raw on every change. isValidIpv4Address checks it only when the
        // primary button is pressed on BASIC_INFO.
        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> PrinterIpv4AddressRow(
            label = stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_printer_ip),
            value = uiState.printerIp,
            onValueChange = { onUiStateChange(uiState.copy(printerIp = it)) },
        )
    }
}

/**
 * Label and value split the width 42 to 58 beside the chevron, and the value is right-aligned and
 * limited to two lines. compact only trims vertical padding from 20 to 16 sdp. Clickable comes
 * before padding, so taps on the padded edge also count.
 */
@Composable
fun PrinterClickableRow(
    label: String,
    value: String,
    onClick: () -> Unit,
    compact: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 20.sdp(), vertical = if (compact) 16.sdp() else 20.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(0.42f), color = Color(0xFF111827), fontSize = 22.ssp(), fontWeight = FontWeight.Medium)
        Text(value, modifier = Modifier.weight(0.58f).padding(start = 16.sdp()), color = Color(0xFF6B7280), fontSize = 22.ssp(), textAlign = TextAlign.End, maxLines = 2)
        Icon(
            painter = painterResource(id = com.selvero.xyxpos.setting.R.drawable.ic_setting_chevron_right),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.padding(start = 8.sdp()).size(28.sdp()),
        )
    }
}

@Composable
fun PrinterEditableRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
) {

    // Per-row focus flag kept across recompositions. It flips text and placeholder alignment:
    // right-aligned like the other rows while idle, left-aligned while typing.
    var onFocus by remember { mutableStateOf(false)}

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFF111827), fontSize = 22.ssp(), fontWeight = FontWeight.Medium)
        // Label and field each take half the row through weight(1f).
        CoreManagedOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = true,
            textStyle = TextStyle(color = Color.Black, fontSize = 22.ssp(), textAlign = if (onFocus) TextAlign.Start else TextAlign.End, lineHeight = 30.ssp()),
            modifier = Modifier
                .weight(1f)
                .onFocusChanged {
                    onFocus = it.isFocused
                },
            placeholder = {
                Text(
                    text = placeholder,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF9CA3AF),
                    fontSize = 22.ssp(), lineHeight = 30.ssp(), textAlign = if (onFocus) TextAlign.Start else TextAlign.End
                )
            },
        )
    }
}

/**
 * Unlike the other rows, the address field has a fixed 320 sdp width and the label takes what
 * remains.
 */
@Composable
fun PrinterIpv4AddressRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF7F7F8), RoundedCornerShape(18.sdp()))
            .padding(horizontal = 20.sdp(), vertical = 12.sdp()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = Color(0xFF111827), fontSize = 22.ssp(), fontWeight = FontWeight.Medium)
        IPAddressView(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.width(320.sdp()),
        )
    }
}

/**
 * Buttons appear in this order: Cancel; Previous (receipt on SCENE_RULES); Delete (editing a
 * non-built-in printer on BASIC_INFO); Print test (BASIC_INFO); then the primary button. FlowRow
 * right-aligns them and wraps when they do not fit.
 */
@Composable
private fun PrinterConfigBottomActions(
    state: PrinterConfigDialogUiState,
    onDeleteOrCancel: () -> Unit,
    onDelete: () -> Unit,
    onPrintTestPage: () -> Unit,
    onSubmit: () -> Unit,
    onUiStateChange: (PrinterConfigDialogUiState) -> Unit,
    fixedDialogSize: Boolean,
) {
    // Built-in printers cannot be deleted, so for them the Delete button is not composed.
    val deleteEnabled = !state.isBuiltInDevice
    // Read during composition so the click handler can resolve the validation message string
    // later.
    val context = LocalContext.current
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp(), Alignment.End),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        maxItemsInEachRow = if (fixedDialogSize) 2 else Int.MAX_VALUE,
    ) {
        // With fixed sizing, at most two weighted buttons share a row. A receipt being edited on
        // BASIC_INFO shows Cancel, Delete, Print test and Next, giving two rows of two. On
        // SCENE_RULES, Cancel, Previous and Complete give a row of two, then one.
        val buttonModifier = (if (fixedDialogSize) Modifier.weight(1f) else Modifier).heightIn(min = 60.sdpAtLeast(44f))
        PrinterDialogNeutralButton(
            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
            onClick = onDeleteOrCancel,
            modifier = buttonModifier,
        )
        if (state.outputType == PrinterOutputType.RECEIPT && state.step == PrinterConfigDialogStep.SCENE_RULES) {
            PrinterDialogNeutralButton(
                text = stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_previous),
                onClick = { onUiStateChange(state.copy(step = PrinterConfigDialogStep.BASIC_INFO)) },
                modifier = buttonModifier,
            )
        }
        if (state.step == PrinterConfigDialogStep.BASIC_INFO && state.mode == PrinterConfigDialogMode.EDIT && deleteEnabled) {
            PrinterDialogOutlineButton(
                text = stringResource(com.selvero.xyxpos.setting.R.string.setting_delete),
                onClick = onDelete,
                modifier = buttonModifier,
            )
        }
        if (state.step == PrinterConfigDialogStep.BASIC_INFO) {
            PrinterDialogOutlineButton(
                text = stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_print_test_receipt),
                onClick = onPrintTestPage,
                modifier = buttonModifier,
            )
        }
        // Receipt basic info reads Next because pressing it only advances. Every other step and
        // output reads Complete and submits.
        PrinterDialogPrimaryButton(
            text = if (state.step == PrinterConfigDialogStep.BASIC_INFO && state.outputType == PrinterOutputType.RECEIPT) {
                stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_next)
            } else {
                stringResource(com.selvero.xyxpos.setting.R.string.setting_ui_complete)
            },
            onClick = {
                if (state.step == PrinterConfigDialogStep.BASIC_INFO) {
                    // Checks run only on BASIC_INFO; SCENE_RULES submits without them. On the
                    // first failing rule its message is toasted, and the step and state stay as
                    // they are.
                    val validationMessage = validateBasicInfoStep(state)
                    if (validationMessage != null) {
                        Toaster.show(context.getString(validationMessage))
                        return@PrinterDialogPrimaryButton
                    }
                    // Valid receipt data moves on to SCENE_RULES without calling onSubmit. Other
                    // outputs fall through and submit at once.
                    if (state.outputType == PrinterOutputType.RECEIPT) {
                        onUiStateChange(state.copy(step = PrinterConfigDialogStep.SCENE_RULES))
                        return@PrinterDialogPrimaryButton
                    }
                }
                onSubmit()
            },
            modifier = buttonModifier,
        )
    }
}

/**
 * Pill-shaped outline button used for Cancel and Previous. The 999 sdp radius gives fully round
 * ends, and width stays between 154 and 220 sdp.
 */
@Composable
private fun PrinterDialogNeutralButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .widthIn(min = 154.sdp(), max = 220.sdp())
            .heightIn(min = 60.sdpAtLeast(44f))
            .border(1.sdp(), Color(0xFFD9DDE3), RoundedCornerShape(999.sdp()))
            .background(Color.White, RoundedCornerShape(999.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 10.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = Color(0xFF4B5563),
            fontSize = 24.ssp(),
            minFontSize = 17.ssp(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Returns the string resource id of the first failed check, or null when the step may proceed. The
 * name is checked first, so a WIFI printer with a blank name and a bad IP reports only the name
 * message. This when has no else branch, so a new connection option will not compile until it gets
 * a rule here.
 */
private fun validateBasicInfoStep(state: PrinterConfigDialogUiState): Int? {
    if (state.printerName.isBlank()) {
        return com.selvero.xyxpos.setting.R.string.setting_ui_enter_printer_name_2
    }
    return when (state.connectionMethod) {
        PrinterConnectionMethodOption.BUILT_IN -> null
        PrinterConnectionMethodOption.USB,
        PrinterConnectionMethodOption.BLUETOOTH -> {
            // A null, empty or whitespace-only key fails; any other key passes.
            if (state.selectedDeviceKey.isNullOrBlank()) com.selvero.xyxpos.setting.R.string.setting_ui_choose_a_printer else null
        }
        PrinterConnectionMethodOption.ETHERNET,
        PrinterConnectionMethodOption.WIFI -> {
            if (!isValidIpv4Address(state.printerIp)) {
                com.selvero.xyxpos.setting.R.string.setting_ui_enter_a_valid_printer_ip
            } else {
                null
            }
        }
    }
}

/**
 * When enabled is false, the fill turns grey and clickable ignores taps. Its width floor is 172
 * sdp, wider than the neutral button's 154.
 */
@Composable
fun PrinterDialogPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Box(
        modifier = modifier
            .widthIn(min = 172.sdp(), max = 220.sdp())
            .heightIn(min = 60.sdpAtLeast(44f))
            .background(
                color = if (enabled) Color(0xFFFF6A00) else Color(0xFFD1D5DC),
                shape = RoundedCornerShape(999.sdp()),
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 10.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = Color.White,
            fontSize = 24.ssp(),
            minFontSize = 17.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Orange-bordered variant, used here for Delete and Print test, with the same size limits as the
 * primary button.
 */
@Composable
fun PrinterDialogOutlineButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .widthIn(min = 172.sdp(), max = 220.sdp())
            .heightIn(min = 60.sdpAtLeast(44f))
            .border(1.sdp(), Color(0xFFFF6A00), RoundedCornerShape(999.sdp()))
            .background(Color.White, RoundedCornerShape(999.sdp()))
            .clickable(onClick = onClick)
            .padding(horizontal = 24.sdp(), vertical = 10.sdp()),
        contentAlignment = Alignment.Center,
    ) {
        CoreActionButtonText(
            text = text,
            color = Color(0xFFFF6A00),
            fontSize = 24.ssp(),
            minFontSize = 17.ssp(),
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Gives the scene edited by the PrintPolicy and DocumentRules overlays. CASHIER maps to
 * frontDeskScene, KITCHEN to kitchenScene, and any other type falls back to frontDeskScene.
 */
private fun sceneOf(state: PrinterConfigDialogUiState, sceneType: PrinterSceneType): PrinterSceneEditorUiState {
    return when (sceneType) {
        PrinterSceneType.CASHIER -> state.frontDeskScene
        PrinterSceneType.KITCHEN -> state.kitchenScene
        else -> state.frontDeskScene
    }
}

/**
 * Applies transform to the scene matching sceneType and returns a new state. For any other type
 * the state comes back unchanged and transform is not called, so the caller's later copy only
 * closes the overlay.
 */
private fun updateScene(
    state: PrinterConfigDialogUiState,
    sceneType: PrinterSceneType,
    transform: (PrinterSceneEditorUiState) -> PrinterSceneEditorUiState,
): PrinterConfigDialogUiState {
    return when (sceneType) {
        PrinterSceneType.CASHIER -> state.copy(frontDeskScene = transform(state.frontDeskScene))
        PrinterSceneType.KITCHEN -> state.copy(kitchenScene = transform(state.kitchenScene))
        else -> state
    }
}

/**
 * Renders the receipt flow from the factory's create state with a no-op onUiStateChange. The
 * default-name effect and every button leave the shown state as it is.
 */
@Composable
private fun PrinterConfigDialogBasicPreview() {
    OrderSystemTheme {
        PrinterConfigDialogContent(
            state = PrinterConfigDialogStateFactory.create(PrinterOutputType.RECEIPT, localDeviceType = null),
            onDismiss = {},
            onUiStateChange = {},
            onDelete = {},
            onPrintTestPage = {},
            onSubmit = {},
            fixedDialogSize = false
        )
    }
}

/**
 * Calls PrinterConfigDialogContent directly, so the portrait auto-size swap in PrinterConfigDialog
 * is not applied to this phone-sized frame.
 */
@Preview(name = "Printer Scene Rules Phone", widthDp = 414, heightDp = 896, showBackground = true)
@Composable
private fun PrinterConfigDialogScenePreview() {
    OrderSystemTheme {
        // Built from the same created state as the basic preview, moved to SCENE_RULES.
        PrinterConfigDialogContent(
            state = PrinterConfigDialogStateFactory.create(PrinterOutputType.RECEIPT, localDeviceType = null)
                .copy(step = PrinterConfigDialogStep.SCENE_RULES),
            onDismiss = {},
            onUiStateChange = {},
            onDelete = {},
            onPrintTestPage = {},
            onSubmit = {},
            fixedDialogSize = false
        )
    }
}

/**
 * With label output, isLabelWizard holds on every step. This preview therefore shows the label
 * basic-info form, with Complete as the primary button.
 */
@Preview(name = "Printer Config Label", widthDp = 414, heightDp = 896, showBackground = true)
@Composable
private fun PrinterConfigDialogLabelPreview() {
    OrderSystemTheme {
        PrinterConfigDialogContent(
            state = PrinterConfigDialogStateFactory.create(PrinterOutputType.LABEL, localDeviceType = null),
            onDismiss = {},
            onUiStateChange = {},
            onDelete = {},
            onPrintTestPage = {},
            onSubmit = {},
            fixedDialogSize = false
        )
    }
}
