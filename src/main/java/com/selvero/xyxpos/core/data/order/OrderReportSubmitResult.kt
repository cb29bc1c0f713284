/*
 * One parsed submission outcome; orderSn and message are empty strings when the response omits
 * them.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportSubmitResult(
    val orderSn: String,
    val result: OrderReportSyncResult,
    val message: String,
)
