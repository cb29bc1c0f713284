package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.print.model.PrinterDocumentType

fun normalizeKdsPayloadLines(
    documentType: PrinterDocumentType,
    lines: List<String>,
    paperChars: Int,
): List<String> {
    if (documentType != PrinterDocumentType.KDS_SINGLE_GOODS &&
        documentType != PrinterDocumentType.KDS_GOODS_LIST
    ) {
        return lines
    }
    val exactPhysicalSeparator = "-".repeat(paperChars.coerceAtLeast(1))
    return lines.map { line ->
        if (line.isNotEmpty() && line.all { it == '-' }) {
            exactPhysicalSeparator
        } else {
            line
        }
    }
}
