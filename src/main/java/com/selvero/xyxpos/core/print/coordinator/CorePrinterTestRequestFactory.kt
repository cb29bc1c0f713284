/*
 * Builds a single test-print request for a configured printer, producing either a label page or a
 * receipt page. create derives the request id and picks the branch from the output type and
 * hardware spec. It then hands off to one of two private builders, which fill a
 * PrinterTestPrintPayload with localized lines and encode it as the request payload. Both builders
 * use the device id as the source id and force one copy. connectionName supplies the connection
 * text that appears only on the receipt page.
 */
package com.selvero.xyxpos.core.print.coordinator

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.print.request.PrinterTestPrintPayload

/**
 * 构造打印机“测试打印”请求。
 *
 * 标签机（或带标签纸规格的设备）生成标签测试页，其余设备生成小票测试页。
 */
object CorePrinterTestRequestFactory {

    fun create(
        device: PrinterDeviceConfig,
        formattedTime: String,
        requestTimeMillis: Long = System.currentTimeMillis()
    ): PrintRequest {
        // Device id 7 at time 1000 gives "test_7_1000"; the id is unique only per device and
        // millisecond.
        val requestId = "test_${device.id}_$requestTimeMillis"
        // Null when the hardware spec is anything other than a label spec.
        val label = device.hardware as? PrinterHardwareSpec.Label
        // Either condition selects the label page, so label hardware on a non-LABEL output type
        // still prints a label test.
        return if (device.outputType == PrinterOutputType.LABEL || label != null) {
            // With output type LABEL but no label hardware spec, error throws
            // IllegalStateException carrying the localized "paper size missing" text, and no
            // request is built.
            createLabelRequest(
                requestId = requestId,
                device = device,
                hardware = label ?: error(PrintLocalizedText.resolve(R.string.core_common_label_paper_size_missing)),
                formattedTime = formattedTime
            )
        } else {
            createReceiptRequest(
                requestId = requestId,
                device = device,
                formattedTime = formattedTime
            )
        }
    }

    private fun createLabelRequest(
        requestId: String,
        device: PrinterDeviceConfig,
        hardware: PrinterHardwareSpec.Label,
        formattedTime: String
    ): PrintRequest {
        // Only a present, valid size is formatted, for example width 50 and height 30 become
        // "50x30mm". A null or invalid size falls back to "40x30mm" below.
        val labelSizeMm = hardware.labelSize?.takeIf { it.isValid }?.let {
            "${it.widthMm}x${it.heightMm}mm"
        }
        // Uses the goods-label document type and label scene, with exactly one copy whatever the
        // device's usual copy setting.
        return PrintRequest(
            requestId = requestId,
            documentType = PrinterDocumentType.LABEL_GOODS,
            sceneType = PrinterSceneType.LABEL,
            sourceId = device.id,
            payload = PrinterTestPrintPayload(
                title = PrintLocalizedText.resolve(R.string.print_product_label),
                lines = listOf(
                    PrintLocalizedText.resolve(R.string.print_test_table_name),
                    PrintLocalizedText.resolve(R.string.print_test_item_name),
                    PrintLocalizedText.resolve(R.string.print_test_label_size_format, labelSizeMm ?: "40x30mm"),
                    PrintLocalizedText.resolve(R.string.print_test_note),
                    PrintLocalizedText.resolve(R.string.print_time_format, formattedTime)
                )
            ).encode(),
            copiesOverride = 1
        )
    }

    private fun createReceiptRequest(
        requestId: String,
        device: PrinterDeviceConfig,
        formattedTime: String
    ): PrintRequest {
        // Receipt tests carry UNKNOWN document and scene types, and the page lists the device
        // name, id, connection and time.
        return PrintRequest(
            requestId = requestId,
            documentType = PrinterDocumentType.UNKNOWN,
            sceneType = PrinterSceneType.UNKNOWN,
            sourceId = device.id,
            payload = PrinterTestPrintPayload(
                title = PrintLocalizedText.resolve(R.string.print_printer_test),
                lines = listOf(
                    PrintLocalizedText.resolve(R.string.print_device_format, device.name),
                    PrintLocalizedText.resolve(R.string.print_test_device_id_format, device.id.toString()),
                    PrintLocalizedText.resolve(R.string.print_connection_format, connectionName(device.connection)),
                    PrintLocalizedText.resolve(R.string.print_time_format, formattedTime),
                    "----------------",
                    PrintLocalizedText.resolve(R.string.print_if_this_prints_the_connection_is_working)
                )
            ).encode(),
            copiesOverride = 1
        )
    }

    private fun connectionName(connection: PrinterConnectionConfig): String {
        // This is an exhaustive when, so any new connection subtype must get a branch here before
        // this compiles. USB and TCP are fixed text, and the other branches are localized.
        return when (connection) {
            // BuiltIn is matched by equality rather than by type.
            PrinterConnectionConfig.BuiltIn -> PrintLocalizedText.resolve(R.string.print_connection_built_in)
            is PrinterConnectionConfig.Usb -> "USB"
            is PrinterConnectionConfig.Tcp -> "TCP"
            is PrinterConnectionConfig.Bluetooth -> PrintLocalizedText.resolve(R.string.core_common_bluetooth)
            is PrinterConnectionConfig.Serial -> PrintLocalizedText.resolve(R.string.core_common_serial)
            is PrinterConnectionConfig.Unknown -> PrintLocalizedText.resolve(R.string.print_connection_unknown_format, connection.rawType)
        }
    }
}
