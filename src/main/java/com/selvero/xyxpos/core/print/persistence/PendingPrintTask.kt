/*
 * Holds one queued print request for a device with its attempt count, millisecond timestamps and
 * last error text.
 */
package com.selvero.xyxpos.core.print.persistence

import com.selvero.xyxpos.core.print.request.PrintRequest

data class PendingPrintTask(
    val shopId: Long,
    val taskId: String,
    val request: PrintRequest,
    val deviceId: Long,
    val attemptCount: Int,
    val createdAtMillis: Long,
    val lastAttemptAtMillis: Long,
    val lastError: String,
)
