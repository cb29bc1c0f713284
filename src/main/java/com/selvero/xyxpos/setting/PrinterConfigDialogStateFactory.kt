/*
 * Converts between saved printer configurations and the state of a printer setup dialog, and
 * supplies localized labels for printer enums. create, fromDevice and fromUnidentifiedUsb build
 * dialog state, and changeConnectionMethod reshapes it as the user edits. toDevice turns the
 * finished state back into a PrinterDeviceConfig with scene bindings and a hardware spec. USB
 * choices come from UsbPrinterDiscovery and Bluetooth choices from the adapter's bonded devices.
 * Their option keys are what selectedDeviceKey must match when saving. New ids come from the
 * current wall-clock time plus fixed offsets.
 */
package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import com.selvero.xyxpos.core.print.usb.UsbPrinterDefaults
import com.selvero.xyxpos.core.print.usb.UsbPrinterDiscovery
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequest
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogMode
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogStep
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

/**
 * Each label here resolves a string resource through stringResource, so these extensions can only
 * be called during composition.
 */
@Composable
fun PrinterOutputType.toSettingLabel(): String = stringResource(
    when (this) {
        PrinterOutputType.RECEIPT -> R.string.setting_ui_receipt_printer
        PrinterOutputType.LABEL -> R.string.setting_ui_label_printer
        PrinterOutputType.UNKNOWN -> R.string.setting_ui_unknown_printer
    }
)

@Composable
fun PrinterConnectionMethodOption.toSettingLabel(): String = stringResource(
    when (this) {
        PrinterConnectionMethodOption.BUILT_IN -> R.string.setting_ui_built_in_connection
        PrinterConnectionMethodOption.USB -> R.string.setting_ui_usb_connection
        PrinterConnectionMethodOption.ETHERNET -> R.string.setting_ui_ethernet_connection
        PrinterConnectionMethodOption.WIFI -> R.string.setting_ui_wi_fi_connection
        PrinterConnectionMethodOption.BLUETOOTH -> R.string.setting_ui_bluetooth_connection
    }
)

/**
 * Paper sizes return literal text that is the same in every locale, unlike the other labels, which
 * come from resources.
 */
@Composable
fun PrinterPaperSpecOption.toSettingLabel(): String = when (this) {
    PrinterPaperSpecOption.RECEIPT_58 -> "58mm"
    PrinterPaperSpecOption.RECEIPT_80 -> "80mm"
    PrinterPaperSpecOption.LABEL_40_X_30 -> "40x30mm"
    PrinterPaperSpecOption.LABEL_50_X_30 -> "50x30mm"
    PrinterPaperSpecOption.LABEL_50_X_40 -> "50x40mm"
    PrinterPaperSpecOption.LABEL_40_X_50 -> "40x50mm"
    PrinterPaperSpecOption.LABEL_40_X_60 -> "40x60mm"
}

@Composable
fun PrintDispatchPolicy.toSettingLabel(): String = stringResource(
    when (this) {
        PrintDispatchPolicy.ALL -> R.string.setting_ui_print_total_order
        PrintDispatchPolicy.EACH -> R.string.setting_ui_each_item_separately
        PrintDispatchPolicy.ALL_EACH -> R.string.setting_ui_print_total_order_and_each_item_separately
    }
)

@Composable
fun PrinterDocumentType.toSettingLabel(): String = stringResource(
    when (this) {
        PrinterDocumentType.CUSTOMER -> R.string.setting_ui_order_slip
        PrinterDocumentType.BILL -> R.string.setting_ui_bill
        PrinterDocumentType.REFUND -> R.string.setting_ui_refund_slip
        PrinterDocumentType.CANCEL -> R.string.setting_ui_cancel_order
        PrinterDocumentType.PRE_CHECK -> R.string.setting_ui_pre_check
        PrinterDocumentType.HANDOVER -> R.string.setting_ui_handover_sheet
        PrinterDocumentType.KITCHEN -> R.string.setting_ui_production_slip
        PrinterDocumentType.KITCHEN_CANCEL -> R.string.setting_ui_cancel_order_slip
        PrinterDocumentType.KITCHEN_DINNER_CANCEL -> R.string.setting_ui_remove_item_slip
        PrinterDocumentType.TABLE_TRANSFER -> R.string.setting_ui_table_transfer
        PrinterDocumentType.MERGE_ORDERS -> R.string.setting_ui_merge_orders
        PrinterDocumentType.MEMBER_ACTION -> R.string.setting_ui_member_action
        PrinterDocumentType.KDS_SINGLE_GOODS -> R.string.setting_ui_kds_single_goods
        PrinterDocumentType.KDS_GOODS_LIST -> R.string.setting_ui_kds_goods_list
        PrinterDocumentType.LABEL_GOODS -> R.string.setting_ui_goods_label
        PrinterDocumentType.UNKNOWN -> R.string.setting_ui_unknown_document
        // DINING_QUEUE takes its text from the core module's resources, not from this module's.
        PrinterDocumentType.DINING_QUEUE -> com.selvero.xyxpos.core.R.string.print_dining_queue
    }
)

@Composable
fun PrinterKitchenPrintItemsMode.toSettingLabel(): String = stringResource(
    when (this) {
        PrinterKitchenPrintItemsMode.ALL -> R.string.setting_ui_all
        PrinterKitchenPrintItemsMode.SELECTED -> R.string.setting_ui_selected
    }
)

object PrinterConfigDialogStateFactory {

    fun create(
        outputType: PrinterOutputType,
        localDeviceType: BackendDeviceType? = currentDeviceType()
    ): PrinterConfigDialogUiState {
        // A new dialog starts on USB, so the runtime default scenes are reshaped at once by the
        // USB default bindings for the local device type. With a null device type, both scenes end
        // up disabled.
        val state = PrinterConfigDialogUiState(
            mode = PrinterConfigDialogMode.CREATE,
            step = PrinterConfigDialogStep.BASIC_INFO,
            outputType = outputType,
            printerName = "",
            connectionMethod = PrinterConnectionMethodOption.USB,
            paperSpec = defaultPaperSpecForOutputType(outputType),
            frontDeskScene = PrinterRuntimeDefaults.frontDeskScene,
            kitchenScene = PrinterRuntimeDefaults.kitchenScene
        )
        return state.withUsbDefaults(localDeviceType)
    }

    fun fromDevice(
        device: PrinterDeviceConfig,
        localDeviceType: BackendDeviceType? = currentDeviceType()
    ): PrinterConfigDialogUiState {
        // Scenes come from the device's saved bindings. A missing cashier binding falls back to
        // the runtime default, enabled only when the connection is not USB. A missing kitchen
        // binding takes the default as it is. Only the cashier lookup receives localDeviceType.
        // printerIp is filled only from a Tcp host and is empty for other connections.
        return PrinterConfigDialogUiState(
            printerId = device.id,
            isBuiltInDevice = device.connection == PrinterConnectionConfig.BuiltIn,
            mode = PrinterConfigDialogMode.EDIT,
            step = PrinterConfigDialogStep.BASIC_INFO,
            outputType = device.outputType,
            printerName = device.name,
            connectionMethod = toConnectionMethodOption(device.connection),
            selectedDeviceKey = findSelectedDeviceKey(device),
            printerIp = (device.connection as? PrinterConnectionConfig.Tcp)?.host.orEmpty(),
            paperSpec = toPaperSpec(device.hardware, device.outputType),
            frontDeskScene = findBindingUiState(
                device = device,
                sceneType = PrinterSceneType.CASHIER,
                localDeviceType = localDeviceType
            ) ?: PrinterRuntimeDefaults.frontDeskScene.copy(
                enabled = device.connection !is PrinterConnectionConfig.Usb
            ),
            kitchenScene = findBindingUiState(
                device = device,
                sceneType = PrinterSceneType.KITCHEN
            ) ?: PrinterRuntimeDefaults.kitchenScene
        )
    }

    fun fromUnidentifiedUsb(
        request: UsbPrinterSetupRequest,
        outputType: PrinterOutputType
    ): PrinterConfigDialogUiState {
        val base = create(
            outputType = outputType,
            localDeviceType = request.localDeviceType
        )
        // Starts from a fresh create state using the request's device type. The name is the USB
        // product name or, when that is blank, for example "USB 1234:5678" for vendor id 1234 and
        // product id 5678. The key has the same form discoverUsbDeviceOptions produces, so saving
        // can find the device again.
        return base.copy(
            printerName = request.device.productName.orEmpty().ifBlank {
                "USB ${request.device.vendorId}:${request.device.productId}"
            },
            selectedDeviceKey = usbOptionKey(
                vendorId = request.device.vendorId,
                productId = request.device.productId
            ),
            isKdsDevice = request.localDeviceType == BackendDeviceType.KDS
        )
    }

    fun changeConnectionMethod(
        state: PrinterConfigDialogUiState,
        method: PrinterConnectionMethodOption
    ): PrinterConfigDialogUiState {
        // Any method change clears the chosen device key and the IP, because a key or host from
        // one method does not apply to another.
        val resetState = state.copy(
            connectionMethod = method,
            selectedDeviceKey = null,
            printerIp = ""
        )
        // In edit mode, or when the current method is picked again, the user's scene settings
        // stay. Only a real change while creating resets the scenes to the runtime defaults.
        if (state.mode != PrinterConfigDialogMode.CREATE || method == state.connectionMethod) {
            return resetState
        }
        val withUsbDefaults = resetState.copy(
            frontDeskScene = PrinterRuntimeDefaults.frontDeskScene,
            kitchenScene = PrinterRuntimeDefaults.kitchenScene
        )
        // Switching to USB reapplies the USB bindings. It uses the device type remembered by the
        // last USB pass, or else the current runtime device. Other methods keep the plain runtime
        // default scenes.
        return if (method == PrinterConnectionMethodOption.USB) {
            withUsbDefaults.withUsbDefaults(state.usbDefaultDeviceType ?: currentDeviceType())
        } else {
            withUsbDefaults
        }
    }

    // Looks up USB default bindings for the device type and the state's output type, using printer
    // id 0 because no printer exists yet. It records the type in usbDefaultDeviceType so a later
    // switch back to USB can reuse it.
    private fun PrinterConfigDialogUiState.withUsbDefaults(
        localDeviceType: BackendDeviceType?
    ): PrinterConfigDialogUiState {
        // A null device type yields an empty list, which disables both scenes below.
        val bindings = localDeviceType?.let { deviceType ->
            UsbPrinterDefaults.bindings(
                printerId = 0L,
                type = deviceType,
                outputType = outputType
            )
        }.orEmpty()
        return copy(
            frontDeskScene = frontDeskScene.withUsbDefaults(bindings),
            kitchenScene = kitchenScene.withUsbDefaults(bindings),
            usbDefaultDeviceType = localDeviceType
        )
    }

    // Scenes without a USB default binding are switched off.
    private fun PrinterSceneEditorUiState.withUsbDefaults(
        bindings: List<PrinterSceneBinding>
    ): PrinterSceneEditorUiState {
        val full = bindings.firstOrNull { it.sceneType == sceneType } ?: return copy(
            enabled = false
        )
        // A matching binding replaces the scene's settings entirely. Its rules become enabled
        // editor rows with ruleId 0, so toBinding later assigns them fresh ids.
        return copy(
            enabled = true,
            dispatchPolicy = full.dispatchPolicy,
            splitByComboItem = full.splitByComboItem,
            printDishCode = full.printDishCode,
            printItemsMode = full.printItemsMode,
            documentRules = full.rules.map { rule ->
                PrinterDocumentRuleEditorUiState(
                    ruleId = 0L,
                    documentType = rule.documentType,
                    enabled = true,
                    copies = rule.copies
                )
            },
            selectedStallIds = full.selectedStallIds,
            kdsPrintActions = full.kdsPrintActions
        )
    }

    fun deviceOptions(
        context: Context,
        outputType: PrinterOutputType,
        connectionMethod: PrinterConnectionMethodOption
    ): List<PrinterDeviceOption> {
        // An UNKNOWN output type lists nothing. Only USB and Bluetooth run discovery; built-in,
        // Ethernet and Wi-Fi return an empty list, and the network methods rely on the typed IP
        // instead.
        if (outputType == PrinterOutputType.UNKNOWN) {
            return emptyList()
        }
        return when (connectionMethod) {
            PrinterConnectionMethodOption.BUILT_IN -> emptyList()
            PrinterConnectionMethodOption.USB -> discoverUsbDeviceOptions(context)
            PrinterConnectionMethodOption.BLUETOOTH -> discoverBluetoothDeviceOptions(context)
            PrinterConnectionMethodOption.ETHERNET,
            PrinterConnectionMethodOption.WIFI -> emptyList()
        }
    }

    fun findDeviceOption(
        context: Context,
        outputType: PrinterOutputType,
        connectionMethod: PrinterConnectionMethodOption,
        optionKey: String?
    ): PrinterDeviceOption? {
        // Runs a fresh discovery on every call and matches by option key. A null key, or a device
        // no longer present, gives null.
        return deviceOptions(
            context = context,
            outputType = outputType,
            connectionMethod = connectionMethod
        ).firstOrNull { option ->
            option.optionKey == optionKey
        }
    }

    fun toDevice(context: Context, dialogUiState: PrinterConfigDialogUiState): PrinterDeviceConfig {
        // A new printer's id is the current time in milliseconds. Each binding seed adds 1000,
        // 2000 or 3000 to a separate time reading. New rules count up from their seed, for example
        // seed+1 and seed+2.
        val deviceId = dialogUiState.printerId ?: createStableId(offset = 0L)
        // Other connections go through buildConnection, which throws when a USB or Bluetooth
        // selection can no longer be found.
        val connection = if (dialogUiState.isBuiltInDevice) {
            PrinterConnectionConfig.BuiltIn
        } else {
            buildConnection(
                context = context,
                state = dialogUiState
            )
        }
        // Receipt printers save a cashier binding and then a kitchen binding. On a KDS device,
        // both scenes first pass through withKdsCopies with kdsCopies. Label printers get one new
        // label binding instead, so the dialog's scenes are not read for them.
        val bindings = if (dialogUiState.outputType == PrinterOutputType.RECEIPT) {
            listOf(
                (if (dialogUiState.isKdsDevice) dialogUiState.withKdsCopies(dialogUiState.kdsCopies).frontDeskScene else dialogUiState.frontDeskScene)
                    .toBinding(
                        printerId = deviceId,
                        seedId = createStableId(offset = 1_000L)
                    ),
                (if (dialogUiState.isKdsDevice) dialogUiState.withKdsCopies(dialogUiState.kdsCopies).kitchenScene else dialogUiState.kitchenScene)
                    .toBinding(
                        printerId = deviceId,
                        seedId = createStableId(offset = 2_000L)
                    )
            )
        } else {
            listOf(
                createLabelBinding(
                    printerId = deviceId,
                    seedId = createStableId(offset = 3_000L)
                )
            )
        }
        // A blank name becomes "Printer " followed by the id, for example "Printer 1700000000000".
        return PrinterDeviceConfig(
            id = deviceId,
            name = dialogUiState.printerName.ifBlank { "Printer $deviceId" },
            enabled = true,
            outputType = dialogUiState.outputType,
            connection = connection,
            hardware = toHardwareSpec(dialogUiState.paperSpec),
            bindings = if (connection is PrinterConnectionConfig.Usb) {
                // USB printers keep only enabled bindings, so a scene switched off by the USB
                // defaults is not saved. Other connections save disabled bindings too.
                bindings.filter { binding -> binding.enabled }
            } else {
                bindings
            }
        )
    }

    // Passes the local runtime device's type code, or null when there is no runtime device, to
    // fromValue. This is evaluated at each call that relies on the default argument.
    private fun currentDeviceType(): BackendDeviceType? = BackendDeviceType.fromValue(
        CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()?.deviceTypeCode
    )

    private fun defaultPaperSpecForOutputType(
        outputType: PrinterOutputType
    ): PrinterPaperSpecOption {
        // Label printers default to 40x60. Receipt and UNKNOWN both default to 80 mm receipt
        // paper.
        return when (outputType) {
            PrinterOutputType.LABEL -> PrinterPaperSpecOption.LABEL_40_X_60
            PrinterOutputType.RECEIPT,
            PrinterOutputType.UNKNOWN -> PrinterPaperSpecOption.RECEIPT_80
        }
    }

    // Saved rules come first, followed by default rules for document types not yet saved.
    private fun findBindingUiState(
        device: PrinterDeviceConfig,
        sceneType: PrinterSceneType,
        localDeviceType: BackendDeviceType? = null
    ): PrinterSceneEditorUiState? {
        // Returns null when the device has no binding of this scene type, so fromDevice
        // substitutes defaults.
        val binding = device.bindings.find { item -> item.sceneType == sceneType } ?: return null
        val savedRules = binding.rules.map { rule ->
            PrinterDocumentRuleEditorUiState(
                ruleId = rule.id,
                documentType = rule.documentType,
                enabled = true,
                copies = rule.copies
            )
        }
        // The set of saved types lets the defaults skip any document type already saved.
        val savedDocumentTypes = savedRules.mapTo(linkedSetOf()) { rule ->
            rule.documentType
        }
        // Only cashier and kitchen scenes have default rules. For USB printers the defaults shrink
        // to nothing, except in the cashier scene of a self-service receipt printer, which keeps
        // only PRE_CHECK. For example, such a binding saving only BILL shows BILL, then PRE_CHECK
        // if the default cashier rules contain it.
        val defaultRules = when (binding.sceneType) {
            PrinterSceneType.CASHIER -> PrinterRuntimeDefaults.frontDeskScene.documentRules
            PrinterSceneType.KITCHEN -> PrinterRuntimeDefaults.kitchenScene.documentRules
            else -> emptyList()
        }.let { rules ->
            if (device.connection is PrinterConnectionConfig.Usb) {
                if (localDeviceType == BackendDeviceType.SELF_SERVICE &&
                    device.outputType == PrinterOutputType.RECEIPT &&
                    binding.sceneType == PrinterSceneType.CASHIER
                ) {
                    rules.filter { rule ->
                        rule.documentType == PrinterDocumentType.PRE_CHECK
                    }
                } else {
                    emptyList()
                }
            } else {
                rules
            }
        }.filter { rule ->
            rule.documentType !in savedDocumentTypes
        }
        // Scene flags, stalls and KDS actions come straight from the binding; only the rules list
        // is merged.
        return PrinterSceneEditorUiState(
            bindingId = binding.id,
            sceneType = binding.sceneType,
            enabled = binding.enabled,
            dispatchPolicy = binding.dispatchPolicy,
            splitByComboItem = binding.splitByComboItem,
            printDishCode = binding.printDishCode,
            printItemsMode = binding.printItemsMode,
            documentRules = savedRules + defaultRules,
            selectedStallIds = binding.selectedStallIds,
            kdsPrintActions = binding.kdsPrintActions
        )
    }

    internal fun PrinterSceneEditorUiState.toBinding(
        printerId: Long,
        seedId: Long
    ): PrinterSceneBinding {
        // Positive ids are kept. Zero or negative ids are replaced: the binding by seedId, and
        // each rule by seedId + 1 + its index. With seed 5000, new rows at index 0 and 2 get 5001
        // and 5003, even if the row between them kept its saved id.
        val nextBindingId = bindingId.takeIf { currentBindingId ->
            currentBindingId > 0L
        } ?: seedId
        // Every rule is saved as enabled, copies below 1 become 1, and priority is the row's
        // position, so the editor's row order sets print priority.
        return PrinterSceneBinding(
            id = nextBindingId,
            printerId = printerId,
            sceneType = sceneType,
            enabled = enabled,
            dispatchPolicy = dispatchPolicy,
            splitByComboItem = splitByComboItem,
            printDishCode = printDishCode,
            printItemsMode = printItemsMode,
            selectedStallIds = selectedStallIds,
            rules = documentRules.mapIndexed { index, rule ->
                PrinterDocumentRule(
                    id = rule.ruleId.takeIf { currentRuleId ->
                        currentRuleId > 0L
                    } ?: (seedId + 1L + index.toLong()),
                    bindingId = nextBindingId,
                    documentType = rule.documentType,
                    enabled = true,
                    copies = rule.copies.coerceAtLeast(minimumValue = 1),
                    priority = index
                )
            },
            kdsPrintActions = kdsPrintActions
        )
    }

    private fun createLabelBinding(
        printerId: Long,
        seedId: Long
    ): PrinterSceneBinding {
        // A single enabled label scene with one LABEL_GOODS rule, one copy and id seedId + 1,
        // linked to the binding id seedId.
        return PrinterSceneBinding(
            id = seedId,
            printerId = printerId,
            sceneType = PrinterSceneType.LABEL,
            enabled = true,
            dispatchPolicy = PrintDispatchPolicy.ALL,
            rules = listOf(
                PrinterDocumentRule(
                    id = seedId + 1L,
                    bindingId = seedId,
                    documentType = PrinterDocumentType.LABEL_GOODS,
                    enabled = true,
                    copies = 1,
                    priority = 0
                )
            )
        )
    }

    private fun buildConnection(
        context: Context,
        state: PrinterConfigDialogUiState
    ): PrinterConnectionConfig {
        // Built-in returns before findDeviceOption, so no discovery runs for it.
        if (state.connectionMethod == PrinterConnectionMethodOption.BUILT_IN) {
            return PrinterConnectionConfig.BuiltIn
        }
        val option = findDeviceOption(
            context = context,
            outputType = state.outputType,
            connectionMethod = state.connectionMethod,
            optionKey = state.selectedDeviceKey
        )
        return when (state.connectionMethod) {
            PrinterConnectionMethodOption.BUILT_IN -> PrinterConnectionConfig.BuiltIn
            PrinterConnectionMethodOption.USB -> {
                // A missing USB selection throws IllegalArgumentException with this message, and
                // that aborts toDevice.
                val selected = requireNotNull(option) {
                    "Selected printer is unavailable"
                }
                PrinterConnectionConfig.Usb(
                    vendorId = selected.usbVendorId,
                    productId = selected.usbProductId,
                    productName = selected.productName,
                    rawIdentifier = selected.rawIdentifier
                )
            }

            PrinterConnectionMethodOption.BLUETOOTH -> {
                // A missing Bluetooth selection throws in the same way as a missing USB one.
                val selected = requireNotNull(option) {
                    "Selected printer is unavailable"
                }
                PrinterConnectionConfig.Bluetooth(
                    macAddress = selected.bluetoothMacAddress,
                    rawIdentifier = selected.rawIdentifier
                )
            }

            PrinterConnectionMethodOption.ETHERNET,
            PrinterConnectionMethodOption.WIFI -> {
                // Ethernet and Wi-Fi both become TCP to the typed host on port 9100. When read
                // back, toConnectionMethodOption maps every Tcp connection to ETHERNET, so a saved
                // Wi-Fi choice reopens as Ethernet.
                PrinterConnectionConfig.Tcp(
                    host = state.printerIp,
                    port = 9_100
                )
            }
        }
    }

    private fun findSelectedDeviceKey(device: PrinterDeviceConfig): String? {
        // Rebuilds the option key from saved identifiers so the edit dialog can preselect the same
        // discovered device. USB needs both ids and Bluetooth needs a non-blank MAC; otherwise the
        // key is null.
        return when (val connection = device.connection) {
            is PrinterConnectionConfig.Usb -> {
                val vendorId = connection.vendorId
                val productId = connection.productId
                if (vendorId != null && productId != null) {
                    usbOptionKey(vendorId = vendorId, productId = productId)
                } else {
                    null
                }
            }

            is PrinterConnectionConfig.Bluetooth -> {
                // bluetoothOptionKey upper-cases the address, so a lower-case saved MAC still
                // matches the discovered option.
                connection.macAddress
                    ?.takeIf { macAddress -> macAddress.isNotBlank() }
                    ?.let { macAddress -> bluetoothOptionKey(macAddress = macAddress) }
            }

            else -> null
        }
    }

    private fun discoverUsbDeviceOptions(
        context: Context
    ): List<PrinterDeviceOption> {
        return UsbPrinterDiscovery.discover(context = context).map { usbDevice ->
            val displayName = usbDevice.productName.orEmpty().ifBlank {
                usbDevice.manufacturerName.orEmpty().ifBlank {
                    "USB Printer ${usbDevice.vendorId}:${usbDevice.productId}"
                }
            }
            PrinterDeviceOption(
                optionKey = usbOptionKey(
                    vendorId = usbDevice.vendorId,
                    productId = usbDevice.productId
                ),
                name = displayName,
                description = "USB / VID ${usbDevice.vendorId} / PID ${usbDevice.productId}",
                connectionMethod = PrinterConnectionMethodOption.USB,
                usbVendorId = usbDevice.vendorId,
                usbProductId = usbDevice.productId,
                productName = usbDevice.productName,
                rawIdentifier = usbDevice.rawIdentifier
            )
        }
    }

    private fun discoverBluetoothDeviceOptions(
        context: Context
    ): List<PrinterDeviceOption> {
        // Without Bluetooth connect permission, or with no Bluetooth manager or adapter, the list
        // is empty.
        if (!CorePermissionManager.canConnectBluetooth(context)) {
            return emptyList()
        }
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
            ?: return emptyList()
        // Any exception while reading bonded devices yields an empty set instead of propagating.
        val bondedDevices = runCatching {
            bluetoothAdapter.bondedDevices.orEmpty()
        }.getOrDefault(emptySet())
        // Sorting by name and then by address keeps the list order stable between calls. A device
        // without a name sorts as an empty string.
        return bondedDevices
            .sortedWith(compareBy<BluetoothDevice> { device -> device.name.orEmpty() }.thenBy { device -> device.address })
            .map { bluetoothDevice ->
                val macAddress = bluetoothDevice.address.orEmpty()
                val displayName = bluetoothDevice.name.orEmpty().ifBlank {
                    "Bluetooth Printer $macAddress"
                }
                PrinterDeviceOption(
                    optionKey = bluetoothOptionKey(macAddress = macAddress),
                    name = displayName,
                    description = "Bluetooth / $macAddress",
                    connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
                    productName = bluetoothDevice.name,
                    bluetoothMacAddress = macAddress,
                    rawIdentifier = "bt://$macAddress"
                )
            }
    }

    private fun usbOptionKey(
        vendorId: Int,
        productId: Int
    ): String {
        // Vendor 1234 and product 5678 give "usb_1234_5678". Discovery and saved-config lookup
        // both build keys here, so the two stay in step.
        return "usb_${vendorId}_$productId"
    }

    private fun bluetoothOptionKey(macAddress: String): String {
        // Upper-casing makes keys match regardless of how the MAC was cased.
        return "bt_${macAddress.uppercase()}"
    }

    private fun toConnectionMethodOption(
        connection: PrinterConnectionConfig
    ): PrinterConnectionMethodOption {
        // Any connection that is not built-in, TCP or Bluetooth is shown as USB.
        return when (connection) {
            PrinterConnectionConfig.BuiltIn -> PrinterConnectionMethodOption.BUILT_IN
            is PrinterConnectionConfig.Tcp -> PrinterConnectionMethodOption.ETHERNET
            is PrinterConnectionConfig.Bluetooth -> PrinterConnectionMethodOption.BLUETOOTH
            else -> PrinterConnectionMethodOption.USB
        }
    }

    private fun toPaperSpec(
        hardware: PrinterHardwareSpec,
        outputType: PrinterOutputType
    ): PrinterPaperSpecOption {
        return when (hardware) {
            is PrinterHardwareSpec.Receipt -> when (hardware.paperWidth) {
                // An UNKNOWN receipt width falls back to the output type's default.
                ReceiptPaperWidth.WIDTH_58 -> PrinterPaperSpecOption.RECEIPT_58
                ReceiptPaperWidth.WIDTH_80 -> PrinterPaperSpecOption.RECEIPT_80
                ReceiptPaperWidth.UNKNOWN -> defaultPaperSpecForOutputType(outputType)
            }

            is PrinterHardwareSpec.Label -> when {
                // Label sizes match on width and height only. Any other size, including a null
                // labelSize, becomes 40x30.
                hardware.labelSize?.widthMm == 50 && hardware.labelSize?.heightMm == 40 -> {
                    PrinterPaperSpecOption.LABEL_50_X_40
                }

                hardware.labelSize?.widthMm == 40 && hardware.labelSize?.heightMm == 50 -> {
                    PrinterPaperSpecOption.LABEL_40_X_50
                }

                hardware.labelSize?.widthMm == 40 && hardware.labelSize?.heightMm == 60 -> {
                    PrinterPaperSpecOption.LABEL_40_X_60
                }

                hardware.labelSize?.widthMm == 50 && hardware.labelSize?.heightMm == 30 -> {
                    PrinterPaperSpecOption.LABEL_50_X_30
                }

                else -> PrinterPaperSpecOption.LABEL_40_X_30
            }

            // Unknown hardware falls back to the output type's default.
            PrinterHardwareSpec.Unknown -> defaultPaperSpecForOutputType(outputType)
        }
    }

    private fun toHardwareSpec(
        paperSpec: PrinterPaperSpecOption
    ): PrinterHardwareSpec {
        // Both receipt widths use a medium font with cut and cash drawer support. Every label spec
        // keeps a 2 mm gap and the same three positional values, differing only in size.
        return when (paperSpec) {
            PrinterPaperSpecOption.RECEIPT_58 -> PrinterHardwareSpec.Receipt(
                paperWidth = ReceiptPaperWidth.WIDTH_58,
                defaultFont = PaperFont.MEDIUM,
                supportsCut = true,
                supportsCashDrawer = true
            )

            PrinterPaperSpecOption.RECEIPT_80 -> PrinterHardwareSpec.Receipt(
                paperWidth = ReceiptPaperWidth.WIDTH_80,
                defaultFont = PaperFont.MEDIUM,
                supportsCut = true,
                supportsCashDrawer = true
            )

            PrinterPaperSpecOption.LABEL_40_X_30 -> PrinterHardwareSpec.Label(
                labelSize = LabelSizeSpec(widthMm = 40, heightMm = 30, gapMm = 2.0f),
                8,
                4,
                2.0f
            )

            PrinterPaperSpecOption.LABEL_50_X_30 -> PrinterHardwareSpec.Label(
                labelSize = LabelSizeSpec(widthMm = 50, heightMm = 30, gapMm = 2.0f),
                8,
                4,
                2.0f
            )

            PrinterPaperSpecOption.LABEL_50_X_40 -> PrinterHardwareSpec.Label(
                labelSize = LabelSizeSpec(widthMm = 50, heightMm = 40, gapMm = 2.0f),
                8,
                4,
                2.0f
            )

            PrinterPaperSpecOption.LABEL_40_X_50 -> PrinterHardwareSpec.Label(
                labelSize = LabelSizeSpec(widthMm = 40, heightMm = 50, gapMm = 2.0f),
                8,
                4,
                2.0f
            )

            PrinterPaperSpecOption.LABEL_40_X_60 -> PrinterHardwareSpec.Label(
                labelSize = LabelSizeSpec(widthMm = 40, heightMm = 60, gapMm = 2.0f),
                8,
                4,
                2.0f
            )
        }
    }

    private fun createStableId(
        offset: Long
    ): Long {
        // At time T, offset 1000 gives T+1000. The offsets keep the printer, cashier, kitchen and
        // label seeds apart within one save.
        return System.currentTimeMillis() + offset
    }
}
