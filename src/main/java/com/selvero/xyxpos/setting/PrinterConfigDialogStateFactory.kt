package com.selvero.xyxpos.setting

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.print.model.PrintDispatchPolicy
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterKitchenPrintItemsMode
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import com.selvero.xyxpos.setting.bean.printer.PrinterPaperSpecOption

/**
 * Each mapper uses an exhaustive when, so a new enum constant stops compilation until it gets a
 * label. stringResource reads the current configuration, so these must be called from composition.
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
 * Paper sizes are fixed literals rather than string resources, so they read the same in every
 * locale.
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
        // This label comes from the core module's resources, not this module's R, so its text is
        // kept there.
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
