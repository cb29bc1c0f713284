/*
 * Merges a return process's reason text and remark into an audit content. Reason parts already at
 * the end of the fallback text are not repeated.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderProcessEntity

internal fun OrderProcessEntity.withReturnReason(
    fallback: StoreOrderAuditContent,
): StoreOrderAuditContent {
    val reason = listOfNotNull(reasonText, reasonRemark)
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
    if (reason.isEmpty()) return fallback

    var existingText = fallback.text.trim()
    // Parts are walked last-first so that trailing " · part" suffixes are stripped in order. For
    // example, fallback "Returned · Damaged" with reason ["Damaged"] leaves "Returned".
    reason.asReversed().forEach { part ->
        when {
            existingText == part -> existingText = ""
            existingText.endsWith(" \u00b7 $part") -> {
                existingText = existingText.removeSuffix(" \u00b7 $part").trimEnd()
            }

            else -> Unit
        }
    }
    val reasonText = reason.joinToString(" \u00b7 ")
    // When only the reason remains, the reason-only format is used.
    return if (existingText.isBlank()) {
        StoreOrderAuditContent(
            text = reasonText,
            resId = R.string.print_reason_format,
            arguments = listOf(reasonText),
        )
    } else {
        StoreOrderAuditContent(
            text = "$existingText \u00b7 $reasonText",
            resId = com.selvero.xyxpos.pos.R.string.pos_store_order_return_log_format,
            arguments = listOf(existingText, reasonText),
        )
    }
}
