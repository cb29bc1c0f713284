/*
 * Holds fixed printer setup values as vals of a singleton, built once on first access and shared
 * after that. It has USB and Bluetooth device options for receipt and label printers, default
 * cashier and kitchen scene editor states, and two complete device configurations. Nothing is
 * computed. The sample configurations reuse ids from the device option lists, and their nested ids
 * link rules to bindings and bindings to printers, so an id changed in one place must change in
 * its partners too.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.print.model.LabelSizeSpec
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
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDeviceOption
import com.selvero.xyxpos.setting.bean.printer.PrinterDocumentRuleEditorUiState
import com.selvero.xyxpos.setting.bean.printer.PrinterSceneEditorUiState

object PrinterConfigPreviewData {
    /**
     * Two USB receipt devices that share vendor id 1155 and differ only in product id (30016 vs
     * 30017). Each description and optionKey repeats those numbers, so all of them have to change
     * together. The first entry is the device that sampleReceiptPrinter connects to.
     */
    val receiptUsbDevices = listOf(
        PrinterDeviceOption(
            rawIdentifier = "receipt_usb_fh101",
            productName = "Receipt USB Printer FH101",
            description = "USB / VID 1155 / PID 30016",
            connectionMethod = PrinterConnectionMethodOption.USB,
            usbVendorId = 1155,
            usbProductId = 30016,
            name = "FH101",
            optionKey = "usb://1155/30016/fh101"
        ),
        PrinterDeviceOption(
            rawIdentifier = "receipt_usb_fh221",
            productName = "Receipt USB Printer FH221",
            description = "USB / VID 1155 / PID 30017",
            connectionMethod = PrinterConnectionMethodOption.USB,
            usbVendorId = 1155,
            usbProductId = 30017,
            name = "FH221",
            optionKey = "usb://1155/30017/fh221"
        )
    )

    val receiptBluetoothDevices = listOf(
        PrinterDeviceOption(
            rawIdentifier = "receipt_bt_a",
            productName = "Receipt Bluetooth Printer A",
            description = "Bluetooth / 84:CC:A8:00:10:01",
            connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
            bluetoothMacAddress = "84:CC:A8:00:10:01",
            name = "BT Printer A",
            optionKey = "bt://84:CC:A8:00:10:01"
        ),
        PrinterDeviceOption(
            rawIdentifier = "receipt_bt_b",
            productName = "Receipt Bluetooth Printer B",
            description = "Bluetooth / 84:CC:A8:00:10:02",
            connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
            bluetoothMacAddress = "84:CC:A8:00:10:02",
            name = "BT Printer B",
            optionKey = "bt://84:CC:A8:00:10:02"
        )
    )

    /**
     * A single USB label device; its vendor id 26728, product id 256, name and optionKey match the
     * connection of sampleLabelPrinter.
     */
    val labelUsbDevices = listOf(
        PrinterDeviceOption(
            rawIdentifier = "label_usb_sprt_a",
            productName = "Label USB Printer A",
            description = "USB / VID 26728 / PID 256",
            connectionMethod = PrinterConnectionMethodOption.USB,
            usbVendorId = 26728,
            usbProductId = 256,
            name = "SPRT Label Printer A",
            optionKey = "usb://26728/256/sprt-a"
        )
    )

    /**
     * A single Bluetooth label device with the same MAC layout as the receipt Bluetooth list but
     * ending 20:01, so its optionKey differs from those entries.
     */
    val labelBluetoothDevices = listOf(
        PrinterDeviceOption(
            rawIdentifier = "label_bt_a",
            productName = "Label Bluetooth Printer A",
            description = "Bluetooth / 84:CC:A8:00:20:01",
            connectionMethod = PrinterConnectionMethodOption.BLUETOOTH,
            bluetoothMacAddress = "84:CC:A8:00:20:01",
            name = "Label BT Printer A",
            optionKey = "bt://84:CC:A8:00:20:01"
        )
    )

    /**
     * Nine cashier rules built with the same arguments 0L, true and 1, differing only in document
     * type. The types and their order match the CASHIER binding of sampleReceiptPrinter.
     * PrinterRuntimeDefaults.frontDeskScene holds the same list plus DINING_QUEUE.
     */
    val defaultFrontDeskScene = PrinterSceneEditorUiState(
        0L,
        PrinterSceneType.CASHIER,
        true,
        PrintDispatchPolicy.ALL,
        false,
        false,
        PrinterKitchenPrintItemsMode.ALL,
        documentRules = listOf(
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CUSTOMER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.BILL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.REFUND, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.CANCEL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.PRE_CHECK, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.HANDOVER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.TABLE_TRANSFER, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MERGE_ORDERS, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.MEMBER_ACTION, true, 1)
        )
    )

    /**
     * Differs from defaultFrontDeskScene in scene type, ALL_EACH instead of ALL, and a fifth
     * argument of true. Its arguments after the leading id equal those of sampleReceiptPrinter's
     * KITCHEN binding after its two ids, and its three rule types match that binding's rules.
     */
    val defaultKitchenScene = PrinterSceneEditorUiState(
        0L,
        PrinterSceneType.KITCHEN,
        true,
        PrintDispatchPolicy.ALL_EACH,
        true,
        false,
        PrinterKitchenPrintItemsMode.ALL,
        documentRules = listOf(
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_CANCEL, true, 1),
            PrinterDocumentRuleEditorUiState(0L, PrinterDocumentType.KITCHEN_DINNER_CANCEL, true, 1)
        )
    )

    /**
     * Receipt configuration 101L connects over USB to the FH101 option of receiptUsbDevices; the
     * connection's rawIdentifier holds that option's optionKey string. Both bindings set printerId
     * 101L, and each rule's second argument repeats the id of the binding it is listed under (201L
     * or 202L). Rule ids are unique but not in list order: CANCEL is 314L between REFUND 303L and
     * PRE_CHECK 304L, so code must not assume ids follow position. The CASHIER binding uses named
     * arguments, so it takes the declared defaults for the parameters that the KITCHEN binding
     * passes positionally.
     */
    val sampleReceiptPrinter = PrinterDeviceConfig(
        id = 101L,
        name = "Front Desk",
        enabled = true,
        outputType = PrinterOutputType.RECEIPT,
        connection = PrinterConnectionConfig.Usb(
            vendorId = 1155,
            productId = 30016,
            productName = "FH101",
            rawIdentifier = "usb://1155/30016/fh101"
        ),
        hardware = PrinterHardwareSpec.Receipt(ReceiptPaperWidth.WIDTH_80, PaperFont.MEDIUM, true, true),
        bindings = listOf(
            PrinterSceneBinding(
                id = 201L,
                printerId = 101L,
                sceneType = PrinterSceneType.CASHIER,
                enabled = true,
                dispatchPolicy = PrintDispatchPolicy.ALL,
                rules = listOf(
                    PrinterDocumentRule(301L, 201L, PrinterDocumentType.CUSTOMER, true, 1),
                    PrinterDocumentRule(302L, 201L, PrinterDocumentType.BILL, true, 1),
                    PrinterDocumentRule(303L, 201L, PrinterDocumentType.REFUND, true, 1),
                    PrinterDocumentRule(314L, 201L, PrinterDocumentType.CANCEL, true, 1),
                    PrinterDocumentRule(304L, 201L, PrinterDocumentType.PRE_CHECK, true, 1),
                    PrinterDocumentRule(305L, 201L, PrinterDocumentType.HANDOVER, true, 1),
                    PrinterDocumentRule(309L, 201L, PrinterDocumentType.TABLE_TRANSFER, true, 1),
                    PrinterDocumentRule(310L, 201L, PrinterDocumentType.MERGE_ORDERS, true, 1),
                    PrinterDocumentRule(313L, 201L, PrinterDocumentType.MEMBER_ACTION, true, 1)
                )
            ),
            PrinterSceneBinding(
                202L,
                101L,
                PrinterSceneType.KITCHEN,
                true,
                PrintDispatchPolicy.ALL_EACH,
                true,
                false,
                PrinterKitchenPrintItemsMode.ALL,
                rules = listOf(
                    PrinterDocumentRule(306L, 202L, PrinterDocumentType.KITCHEN, true, 1),
                    PrinterDocumentRule(307L, 202L, PrinterDocumentType.KITCHEN_CANCEL, true, 1),
                    PrinterDocumentRule(308L, 202L, PrinterDocumentType.KITCHEN_DINNER_CANCEL, true, 1)
                )
            )
        )
    )

    /**
     * Label configuration 102L connects over USB to the single labelUsbDevices entry, reusing its
     * optionKey as rawIdentifier. Its one LABEL binding 203L holds a single LABEL_GOODS rule whose
     * second argument 203L ties it to that binding. The 4xx rule ids stay apart from the 3xx ids
     * of sampleReceiptPrinter.
     */
    val sampleLabelPrinter = PrinterDeviceConfig(
        id = 102L,
        name = "Goods Label",
        enabled = true,
        outputType = PrinterOutputType.LABEL,
        connection = PrinterConnectionConfig.Usb(
            vendorId = 26728,
            productId = 256,
            productName = "SPRT Label Printer A",
            rawIdentifier = "usb://26728/256/sprt-a"
        ),
        hardware = PrinterHardwareSpec.Label(
            LabelSizeSpec(40, 60, 2.0f),
            8,
            4,
            2.0f
        ),
        bindings = listOf(
            PrinterSceneBinding(
                id = 203L,
                printerId = 102L,
                sceneType = PrinterSceneType.LABEL,
                enabled = true,
                dispatchPolicy = PrintDispatchPolicy.ALL,
                rules = listOf(
                    PrinterDocumentRule(401L, 203L, PrinterDocumentType.LABEL_GOODS, true, 1)
                )
            )
        )
    )
}
