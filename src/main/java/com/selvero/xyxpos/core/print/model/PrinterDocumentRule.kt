/*
 * A rule that attaches a document type to a binding, with an enabled flag, a copy count and a
 * priority.
 */
package com.selvero.xyxpos.core.print.model

data class PrinterDocumentRule(
    val id: Long,
    val bindingId: Long,
    val documentType: PrinterDocumentType,
    val enabled: Boolean,
    val copies: Int,
    val priority: Int = 0,
)
