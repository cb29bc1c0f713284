/*
 * Immutable record of one push batch awaiting retry; the processing fields name the attempt and
 * process that hold its claim, and key is recomputed from identity and batchNo.
 */
package com.selvero.xyxpos.ordersystem.realdata

data class BackendPushRetryEntry(
    val identity: BackendPushIdentity,
    val batchNo: String,
    val payload: String,
    val retryCount: Int,
    val nextRetryAtMillis: Long,
    val createdAtMillis: Long,
    val lastError: String,
    val processingAttemptId: String = "",
    val processingProcessId: String = ""
) {
    val key: BackendPushRetryKey
        get() = backendPushRetryKey(identity, batchNo)
}
