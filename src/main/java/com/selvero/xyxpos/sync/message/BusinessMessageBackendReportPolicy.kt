/*
 * Decides whether a message needs a backend report. Only remark changes with a positive orderId
 * and inventory changes with a business key that are not yet satisfied on this device qualify.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

object BusinessMessageBackendReportPolicy {
    fun requiresReport(message: BusinessMessage): Boolean {
        return when (message.type) {
            BusinessMessageType.TABLE_STATUS_CHANGED -> false
            // A null orderId counts as zero and so needs no report.
            BusinessMessageType.ORDER_REMARK_CHANGED -> (message.orderId ?: 0L) > 0L
            BusinessMessageType.INVENTORY_CHANGED -> !message.backendReportSatisfiedOnCurrentDevice &&
                !message.businessKey.isNullOrBlank()
            else -> false
        }
    }
}
