/*
 * Holds one queued order report retry: its shop, order, retry count, next retry time, last error
 * and creation time.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportPendingTask(
    val shopId: Long,
    val orderId: Long,
    val retryCount: Int,
    val nextRetryAtMillis: Long,
    val lastError: String,
    val createdAtMillis: Long,
)
