/*
 * Builds a default printer configuration for a detected USB printer. create classifies the device
 * through UsbPrinterIdentification, derives an id from the vendor and product ids, and asks
 * bindings for the scene bindings that suit the backend device type and output type. It returns
 * null when no bindings apply. Label printers get a fixed 40×60 mm label spec and every other
 * printer gets a 58 mm receipt spec. binding numbers the binding and rule ids from the printer id,
 * so the same vendor/product pair produces the same ids every time.
 */
package com.selvero.xyxpos.core.print.usb

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.print.model.LabelSizeSpec
import com.selvero.xyxpos.core.print.model.PaperFont
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth

object UsbPrinterDefaults {
    /**
     * Returns null for combinations with no bindings, such as a label printer on a KDS device
     * type.
     */
    fun create(device: UsbPrinterDeviceInfo, type: BackendDeviceType): PrinterDeviceConfig? {
        val outputType = UsbPrinterIdentification.outputType(
            productName = device.productName,
            manufacturer = device.manufacturerName,
            deviceId = device.ieee1284DeviceId,
        )
        // Stable id derived from vendor/product id, offset into a range reserved for USB printers.
        val id = (device.vendorId.toLong() shl 16 or device.productId.toLong()) * 10_000L +
            8_800_000_000_000L
        // Kotlin infix shl and or share one precedence and run left to right, so the vendor id
        // fills the upper bits and the 16-bit product id the lower ones. For example, vendor 1 and
        // product 2 give 65538 × 10000 + 8,800,000,000,000 = 8,800,655,380,000. The ×10000 spacing
        // leaves room below the next printer's id for the binding and rule offsets added in
        // binding.
        val bindings = bindings(id, type, outputType)
        if (bindings.isEmpty()) return null
        // The fallback name uses the ids in decimal, for example "USB 1:2", when the product name
        // is null or blank.
        val name = device.productName?.takeIf(String::isNotBlank) ?: "USB ${device.vendorId}:${device.productId}"
        return PrinterDeviceConfig(
            id = id,
            name = name,
            enabled = true,
            outputType = outputType,
            connection = PrinterConnectionConfig.Usb(
                device.vendorId,
                device.productId,
                device.productName,
                device.rawIdentifier,
            ),
            hardware = if (outputType == PrinterOutputType.LABEL) {
                // Fixed label defaults; nothing here is read from the device.
                PrinterHardwareSpec.Label(
                    labelSize = LabelSizeSpec(widthMm = 40, heightMm = 60), density = 4,
                )
            } else {
                PrinterHardwareSpec.Receipt(
                    paperWidth = ReceiptPaperWidth.WIDTH_58,
                    defaultFont = PaperFont.MEDIUM,
                    supportsCut = true,
                    supportsCashDrawer = true,
                )
            },
            bindings = bindings,
            autoAssignedDeviceType = type.value,
        )
    }

    /**
     * Each supported combination yields exactly one binding, and the order of documents in its
     * list becomes rule priority, so the first document is priority 0. Any combination that
     * returns an empty list makes create return null.
     */
    fun bindings(
        printerId: Long,
        type: BackendDeviceType,
        outputType: PrinterOutputType,
    ): List<PrinterSceneBinding> = when (outputType) {
        PrinterOutputType.LABEL -> when (type) {
            BackendDeviceType.CASHIER -> listOf(
                binding(printerId, PrinterSceneType.LABEL, listOf(PrinterDocumentType.LABEL_GOODS)),
            )
            else -> emptyList()
        }
        // This inner when has no else branch, so a new BackendDeviceType value needs a branch here
        // before it compiles.
        PrinterOutputType.RECEIPT -> when (type) {
            BackendDeviceType.CASHIER -> listOf(
                binding(
                    printerId,
                    PrinterSceneType.CASHIER,
                    listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                        PrinterDocumentType.HANDOVER,
                        PrinterDocumentType.TABLE_TRANSFER,
                        PrinterDocumentType.MERGE_ORDERS,
                        PrinterDocumentType.MEMBER_ACTION,
                        PrinterDocumentType.DINING_QUEUE,
                    ),
                ),
            )
            // Self-service gets only a subset of the cashier documents.
            BackendDeviceType.SELF_SERVICE -> listOf(
                binding(
                    printerId,
                    PrinterSceneType.CASHIER,
                    listOf(
                        PrinterDocumentType.CUSTOMER,
                        PrinterDocumentType.BILL,
                        PrinterDocumentType.REFUND,
                        PrinterDocumentType.CANCEL,
                        PrinterDocumentType.PRE_CHECK,
                    ),
                ),
            )
            BackendDeviceType.DINING_QUEUE -> listOf(
                binding(printerId, PrinterSceneType.CASHIER, listOf(PrinterDocumentType.DINING_QUEUE)),
            )
            // KDS printers bind to the KITCHEN scene and include KDS_GOODS_LIST, which the
            // resolver uses when it reroutes KDS order payloads.
            BackendDeviceType.KDS -> listOf(
                binding(
                    printerId,
                    PrinterSceneType.KITCHEN,
                    listOf(
                        PrinterDocumentType.KITCHEN,
                        PrinterDocumentType.KITCHEN_CANCEL,
                        PrinterDocumentType.KITCHEN_DINNER_CANCEL,
                        PrinterDocumentType.KDS_SINGLE_GOODS,
                        PrinterDocumentType.KDS_GOODS_LIST,
                    ),
                ),
            )
            BackendDeviceType.SERVER,
            BackendDeviceType.AD,
            -> emptyList()
        }
        else -> emptyList()
    }

    /**
     * The binding is enabled with dispatch policy ALL, and each rule is enabled with one copy.
     * Rule ids are bindingId + index + 10. For printer 8,800,655,380,000 and a scene with ordinal
     * 1, the binding is ...380,200 and its rules are ...380,210, ...380,211 and so on. A zero
     * printer id keeps every id at 0.
     */
    private fun binding(
        printerId: Long,
        scene: PrinterSceneType,
        documents: List<PrinterDocumentType>,
    ): PrinterSceneBinding {
        // Ids depend on the scene's ordinal, so reordering PrinterSceneType changes the generated
        // ids.
        val bindingId = if (printerId == 0L) 0L else printerId + (scene.ordinal + 1) * 100L
        return PrinterSceneBinding(
            id = bindingId,
            printerId = printerId,
            sceneType = scene,
            enabled = true,
            dispatchPolicy = PrintDispatchPolicy.ALL,
            rules = documents.mapIndexed { index, document ->
                PrinterDocumentRule(
                    id = if (bindingId == 0L) 0L else bindingId + index + 10,
                    bindingId = bindingId,
                    documentType = document,
                    enabled = true,
                    copies = 1,
                    priority = index,
                )
            },
        )
    }

}
