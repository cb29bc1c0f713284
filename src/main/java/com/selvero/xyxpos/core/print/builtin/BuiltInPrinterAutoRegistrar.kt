/*
 * Keeps the coordinator's built-in-connection printers in line with whether the built-in printer
 * can be prepared. If preparation fails, every built-in device is removed. If it succeeds, one
 * existing built-in device is kept and any others are removed; if there are none, a default
 * receipt device with a cashier binding and a kitchen binding is saved. The default's ids are
 * fixed constants and its rule ids derive from the binding ids, so repeated runs produce the same
 * ids. Any exception is caught and logged as a warning, and the coordinator keeps whatever changes
 * were already made.
 */
package com.selvero.xyxpos.core.print.builtin

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth

object BuiltInPrinterAutoRegistrar {
    private const val TAG = "BuiltInPrinterAutoRegistrar"
    /**
     * Fixed id of the default device. When several built-in devices exist, the one with this id is
     * the one kept.
     */
    private const val BUILT_IN_PRINTER_ID = 8_700_000_001L
    private const val CASHIER_BINDING_ID = 8_700_001_001L
    private const val KITCHEN_BINDING_ID = 8_700_002_001L
    /**
     * Added to a binding id to form rule ids. Cashier rules run from 8_700_001_101 (index 0) to
     * 8_700_001_110 (index 9), and kitchen rules from 8_700_002_101 to 8_700_002_105.
     */
    private const val DOCUMENT_RULE_OFFSET = 100L

    /**
     * Synchronized so that two concurrent calls cannot both find no built-in device and each save
     * a default.
     */
    @Synchronized
    fun registerReceiptPrinterIfAvailable() {
        runCatching {
            val coordinator = CorePrintCoordinatorStore.get()
            // Existing built-in devices are collected before preparation, because the unavailable
            // path needs them in order to remove them.
            val existingBuiltInDevices = coordinator.getDevices().filter { device ->
                device.connection == PrinterConnectionConfig.BuiltIn
            }
            // Preparation checks the device nodes, opens and closes the port and selects the
            // built-in printer. It returns false when a node is missing or setup threw.
            val printerAvailable = BuiltInPrinterSupport.prepareBuiltInPrinter()
            if (!printerAvailable) {
                if (existingBuiltInDevices.isNotEmpty()) {
                    existingBuiltInDevices.forEach { device ->
                        coordinator.removeDevice(device.id)
                    }
                    CoreLogger.i(
                        TAG,
                        "Removed unavailable built-in printers: " +
                            existingBuiltInDevices.map { device -> device.id }
                    )
                }
                return
            }

            // Keep the canonical built-in device if present, otherwise the first one; drop the rest
            val registeredDevice = existingBuiltInDevices
                .firstOrNull { device -> device.id == BUILT_IN_PRINTER_ID }
                ?: existingBuiltInDevices.firstOrNull()
            // Finding any device means nothing is saved, even if its settings differ from the
            // default; only the duplicates are removed.
            if (registeredDevice != null) {
                existingBuiltInDevices
                    .filterNot { device -> device.id == registeredDevice.id }
                    .forEach { extra -> coordinator.removeDevice(extra.id) }
                CoreLogger.i(
                    TAG,
                    "Built-in printer already registered: ${registeredDevice.id}"
                )
                return
            }

            // Reached only when the printer is available and no built-in device was registered.
            coordinator.saveDevice(defaultBuiltInPrinterDeviceConfig())
            CoreLogger.i(TAG, "Registered built-in serial receipt printer")
        }.onFailure { error ->
            CoreLogger.w(
                TAG,
                "Built-in receipt printer auto registration failed: ${error.message.orEmpty()}"
            )
        }
    }

    /**
     * Both bindings point back at BUILT_IN_PRINTER_ID and use PrintDispatchPolicy.ALL. The kitchen
     * binding also prints all items.
     */
    private fun defaultBuiltInPrinterDeviceConfig(): PrinterDeviceConfig {
        return PrinterDeviceConfig(
            id = BUILT_IN_PRINTER_ID,
            name = "BuiltIn Printer",
            enabled = true,
            outputType = PrinterOutputType.RECEIPT,
            connection = PrinterConnectionConfig.BuiltIn,
            hardware = PrinterHardwareSpec.Receipt(
                ReceiptPaperWidth.WIDTH_58,
                PaperFont.MEDIUM,
                true,
                false
            ),
            bindings = listOf(
                PrinterSceneBinding(
                    id = CASHIER_BINDING_ID,
                    printerId = BUILT_IN_PRINTER_ID,
                    sceneType = PrinterSceneType.CASHIER,
                    true,
                    PrintDispatchPolicy.ALL,
                    rules = cashierDocumentRules()
                ),
                PrinterSceneBinding(
                    id = KITCHEN_BINDING_ID,
                    printerId = BUILT_IN_PRINTER_ID,
                    sceneType = PrinterSceneType.KITCHEN,
                    true,
                    PrintDispatchPolicy.ALL,
                    false,
                    false,
                    printItemsMode = PrinterKitchenPrintItemsMode.ALL,
                    rules = kitchenDocumentRules()
                )
            )
        )
    }

    /**
     * Each rule takes its list position as priority, so CUSTOMER gets 0 and DINING_QUEUE gets 9,
     * and each prints one copy.
     */
    private fun cashierDocumentRules(): List<PrinterDocumentRule> {
        return listOf(
            PrinterDocumentType.CUSTOMER,
            PrinterDocumentType.BILL,
            PrinterDocumentType.REFUND,
            PrinterDocumentType.CANCEL,
            PrinterDocumentType.PRE_CHECK,
            PrinterDocumentType.HANDOVER,
            PrinterDocumentType.TABLE_TRANSFER,
            PrinterDocumentType.MERGE_ORDERS,
            PrinterDocumentType.MEMBER_ACTION,
            PrinterDocumentType.DINING_QUEUE
        ).mapIndexed { index, documentType ->
            PrinterDocumentRule(
                id = CASHIER_BINDING_ID + DOCUMENT_RULE_OFFSET + index,
                bindingId = CASHIER_BINDING_ID,
                documentType = documentType,
                enabled = true,
                copies = 1,
                priority = index
            )
        }
    }

    /**
     * Uses the same scheme as the cashier rules: KITCHEN has priority 0 and KDS_GOODS_LIST has
     * priority 4.
     */
    private fun kitchenDocumentRules(): List<PrinterDocumentRule> {
        return listOf(
            PrinterDocumentType.KITCHEN,
            PrinterDocumentType.KITCHEN_CANCEL,
            PrinterDocumentType.KITCHEN_DINNER_CANCEL,
            PrinterDocumentType.KDS_SINGLE_GOODS,
            PrinterDocumentType.KDS_GOODS_LIST
        ).mapIndexed { index, documentType ->
            PrinterDocumentRule(
                id = KITCHEN_BINDING_ID + DOCUMENT_RULE_OFFSET + index,
                bindingId = KITCHEN_BINDING_ID,
                documentType = documentType,
                enabled = true,
                copies = 1,
                priority = index
            )
        }
    }
}
