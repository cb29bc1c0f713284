/*
 * Classifies a USB printer as receipt, label or unknown from its product name, manufacturer and
 * IEEE 1284 device ID string. The device ID is split into fields with upper-cased keys, and a
 * command-set field, when present and non-blank, is decided before any model-name pattern; mixed
 * or conflicting signals give UNKNOWN. isPrinter combines this result with the USB printer class
 * flag, name keywords and id checks.
 */
package com.selvero.xyxpos.core.print.usb

import com.selvero.xyxpos.core.print.model.PrinterOutputType
import java.util.Locale

object UsbPrinterIdentification {
    /**
     * Keys are trimmed and upper-cased with Locale.ROOT and values are only trimmed, so lookups
     * ignore key case. A null ID gives an empty map, and a repeated key keeps its last value.
     * Example: "mdl:X1; CMD:ESC/POS" gives {MDL=X1, CMD=ESC/POS}.
     */
    fun fields(deviceId: String?): Map<String, String> =
        (deviceId ?: "").split(';').mapNotNull { entry ->
            val separator = entry.indexOf(':')
            // A separator index below 1 covers both a missing colon (-1) and an empty key (0).
            if (separator < 1) null
            else entry.substring(0, separator).trim().uppercase(Locale.ROOT) to entry.substring(separator + 1).trim()
        }.toMap()

    fun outputType(
        productName: String?,
        manufacturer: String?,
        deviceId: String? = null,
    ): PrinterOutputType {
        val fields = fields(deviceId)
        val commands = fields["CMD"] ?: fields["COMMAND SET"]
        // Joining the product name with both model fields lets a hint in any of them count.
        // Upper-casing is needed because several regexes below are case-sensitive. For example, a
        // null name and MDL "tm-l90" give "TM-L90".
        val model = listOfNotNull(productName, fields["MDL"], fields["MODEL"]).joinToString(" ").uppercase(Locale.ROOT)
        // These models return UNKNOWN before the command set is consulted.
        if (Regex("""\bTM[ -]?(?:L90|L100)\b""").containsMatchIn(model)) return PrinterOutputType.UNKNOWN

        val label = model.contains(
            Regex("""(?i)(?:\blabel\b|标签|標籤|\btspl2?\b)""")
        )
        if (commands != null) {
            val isTspl = commands.contains(Regex("""(?i)\bTSPL2?\b"""))
            val isEscPos = commands.contains(Regex("""(?i)ESC[ /_-]?POS"""))
            when {
                // A command set naming both TSPL and ESC is ambiguous, so "TSPL,ESC/POS" gives
                // UNKNOWN while "TSPL2" alone gives LABEL.
                isTspl && commands.contains(Regex("""(?i)\bESC\b""")) -> return PrinterOutputType.UNKNOWN
                isTspl -> return PrinterOutputType.LABEL
                isEscPos && label -> return PrinterOutputType.UNKNOWN
                isEscPos -> return PrinterOutputType.RECEIPT
                // Any other non-blank command set ends the check here, so only a missing or blank
                // one reaches the name patterns.
                commands.isNotBlank() -> return PrinterOutputType.UNKNOWN
            }
        }
        if (model.contains(Regex("""\bTSPL2?\b"""))) return PrinterOutputType.LABEL
        // The label pattern also matches TSPL, so the TSPL check above must run first or TSPL
        // models would come out UNKNOWN.
        if (label) return PrinterOutputType.UNKNOWN

        if (model.contains(
                Regex("""\b(?:TM|EU)[ -]?(?:M30(?:II|III)?(?:-H|-S|-SL|-NT)?|T20(?:II|III|IV|X)?|T88(?:IV|V|VI|VII))\b""")
            ) ||
            model.contains(Regex("""\bRP(?:80|802|803|804|807|808|809|811|815|820|850)\b""")) ||
            model.contains(Regex("""\b(?:XP[ -]?Q(?:200|800)|GP[ -]?(?:58130IIC|U80300I|L80250II))\b"""))
        ) return PrinterOutputType.RECEIPT

        // These weakest hints also search the manufacturer name, which the model patterns above
        // never see.
        val weakContext = "${model} ${manufacturer.orEmpty()}".uppercase(Locale.ROOT)
        if (weakContext.contains(
                Regex("""\bRECEIPT\b|小票|ESC[ /_-]?POS|\bPOS[- ](?:58|80)\b|\bRP58\b""")
            )
        ) return PrinterOutputType.RECEIPT

        return PrinterOutputType.UNKNOWN
    }

    // Falls back to name keywords and known vendor/product ids when the device reports no printer class.
    fun isPrinter(device: UsbPrinterDeviceInfo): Boolean =
        device.printerClass || outputType(device.productName, device.manufacturerName, device.ieee1284DeviceId) != PrinterOutputType.UNKNOWN ||
            Regex("""(?i)\b(?:printer|thermal|label|receipt|sprt|xprinter|gprinter)\b|打印|列印""")
                .containsMatchIn("${device.productName.orEmpty()} ${device.manufacturerName.orEmpty()}") ||
            device.vendorId == 0x6868 || device.vendorId == 0x4b43 && device.productId == 0x3538
}
