/*
 * Turns printer configs and their runtime statuses into the printer settings page state. build
 * sorts devices by output type into a receipt group and, when the caller allows it, a label group.
 * Devices of any other output type appear in neither group. Each device becomes a card through
 * toDeviceCardUiState, which is handed its runtime status by printer id and asks buildDescription
 * for a connection and paper summary. The ready flag and load error pass through untouched.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterRuntimeStatus
import com.selvero.xyxpos.setting.bean.DeviceListSettingPageUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceCardUiState
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupKey
import com.selvero.xyxpos.setting.bean.SettingDeviceGroupUiState
import com.selvero.xyxpos.setting.bean.SettingStatusTone

internal object SettingPrinterUiStateFactory {

    fun build(
        context: Context,
        devices: List<PrinterDeviceConfig>,
        showLabelPrinterSettings: Boolean,
        runtimeStatuses: List<PrinterRuntimeStatus> = emptyList(),
        contentReady: Boolean = true,
        loadErrorMessage: String? = null
    ): DeviceListSettingPageUiState {
        // Indexes statuses by printer id. If two statuses share an id, associateBy keeps the last
        // one, and a device with no status gets null and is treated as idle.
        val runtimeStatusById = runtimeStatuses.associateBy(PrinterRuntimeStatus::printerId)
        return DeviceListSettingPageUiState(
            title = context.getString(CoreR.string.core_common_printer),
            groups = buildList {
                // Each group filters the full device list by output type, so a device lands in at
                // most one of the two groups.
                add(
                    SettingDeviceGroupUiState(
                        groupKey = SettingDeviceGroupKey.PRINTER_RECEIPT,
                        title = context.getString(R.string.setting_ui_receipt_printer),
                        actionText = context.getString(R.string.setting_add_printer),
                        devices = devices.filter { it.outputType == PrinterOutputType.RECEIPT }.map { device ->
                            toDeviceCardUiState(
                                context = context,
                                device = device,
                                runtimeStatus = runtimeStatusById[device.id]
                            )
                        },
                        emptyText = context.getString(R.string.setting_ui_no_receipt_printers)
                    )
                )
                // The receipt group is always added and the label group only when the flag is set,
                // so the page holds one or two groups in that order.
                if (showLabelPrinterSettings) {
                    add(
                        SettingDeviceGroupUiState(
                            groupKey = SettingDeviceGroupKey.PRINTER_LABEL,
                            title = context.getString(R.string.setting_ui_label_printer),
                            actionText = context.getString(R.string.setting_add_printer),
                            devices = devices.filter { it.outputType == PrinterOutputType.LABEL }.map { device ->
                                toDeviceCardUiState(
                                    context = context,
                                    device = device,
                                    runtimeStatus = runtimeStatusById[device.id]
                                )
                            },
                            emptyText = context.getString(R.string.setting_ui_no_label_printers)
                        )
                    )
                }
            },
            contentReady = contentReady,
            loadErrorMessage = loadErrorMessage
        )
    }

    private fun toDeviceCardUiState(
        context: Context,
        device: PrinterDeviceConfig,
        runtimeStatus: PrinterRuntimeStatus?
    ): SettingDeviceCardUiState {
        // A missing status reads as not printing, because the safe call yields null and null is
        // not equal to true.
        val isPrinting = runtimeStatus?.isWorking == true
        // Printing outranks the enabled flag, so a disabled printer that is working still shows
        // printing. Printing and disabled share the warning tone, and only an idle enabled printer
        // gets success.
        val statusText = when {
            isPrinting -> context.getString(CoreR.string.core_common_printing)
            device.enabled -> context.getString(CoreR.string.core_common_enabled)
            else -> context.getString(CoreR.string.core_common_disabled)
        }
        val tone = when {
            isPrinting -> SettingStatusTone.WARNING
            device.enabled -> SettingStatusTone.SUCCESS
            else -> SettingStatusTone.WARNING
        }
        // Every printer card shows its enabled switch, whatever its status.
        return SettingDeviceCardUiState(
            deviceId = device.id,
            name = device.name,
            showEnabledSwitch = true,
            enabled = device.enabled,
            statusText = statusText,
            statusTone = tone,
            description = buildDescription(context = context, device = device)
        )
    }

    private fun buildDescription(
        context: Context,
        device: PrinterDeviceConfig
    ): String {
        // The when covers each connection kind. USB shows the product name, falling back to the
        // raw identifier and then to an empty string, and a missing Bluetooth MAC address shows as
        // empty.
        val connectionText = when (val connection = device.connection) {
            is PrinterConnectionConfig.Tcp -> "IP: ${connection.host}"

            is PrinterConnectionConfig.Bluetooth -> {
                "${context.getString(CoreR.string.core_common_bluetooth)}: ${connection.macAddress.orEmpty()}"
            }

            is PrinterConnectionConfig.Usb -> {
                "${context.getString(R.string.setting_equipment)}: ${connection.productName ?: connection.rawIdentifier.orEmpty()}"
            }

            is PrinterConnectionConfig.Serial -> {
                "${context.getString(CoreR.string.core_common_serial)}: ${connection.path}"
            }

            PrinterConnectionConfig.BuiltIn -> {
                context.getString(R.string.setting_connection_built_in)
            }

            is PrinterConnectionConfig.Unknown -> {
                context.getString(R.string.setting_connection_unknown)
            }
        }

        // A receipt spec shows its paper width only, so a 58 mm roll yields the paper label
        // followed by 58mm. An unknown spec shows the unknown string in place of a size.
        val paperText = when (val hardware = device.hardware) {
            // Falls back to a 40x30 mm label when no size is configured.
            is PrinterHardwareSpec.Label -> {
                "${context.getString(CoreR.string.core_common_paper)}: ${hardware.labelSize?.widthMm ?: 40}x${hardware.labelSize?.heightMm ?: 30}mm"
            }

            PrinterHardwareSpec.Unknown -> {
                "${context.getString(CoreR.string.core_common_paper)}: ${context.getString(CoreR.string.core_common_unknown)}"
            }

            is PrinterHardwareSpec.Receipt -> {
                "${context.getString(CoreR.string.core_common_paper)}: ${hardware.paperWidth.widthMm}mm"
            }
        }
        return "$connectionText | $paperText"
    }
}
