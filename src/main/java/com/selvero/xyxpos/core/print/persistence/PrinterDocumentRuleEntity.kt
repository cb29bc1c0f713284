/*
 * Links a document type to a binding by bindingId, with an enabled flag, copy count and a priority
 * that defaults to 0.
 */
package com.selvero.xyxpos.core.print.persistence

data class PrinterDocumentRuleEntity(
    val deptId: Long,
    val id: Long,
    val bindingId: Long,
    val documentType: String,
    val enabled: Boolean,
    val copies: Int,
    val priority: Int = 0
)
