/*
 * Holds one sync data task's outcome as an immutable data class; only taskId, success, message and
 * receivedBytes must be given, and every other field defaults to false, empty, zero or null.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskResult(
    val taskId: String,
    val success: Boolean,
    val message: String,
    val receivedBytes: Int,
    val retryable: Boolean = false,
    val errorCode: String = "",
    val leaderSn: String = "",
    val leaderEpoch: Long = 0L,
    val leaderLeaseId: String = "",
    val commandId: String = "",
    val orderId: Long? = null,
    val orderRevision: Int? = null,
    val detailId: Long? = null,
    val paymentId: Long? = null,
    val pendingApproval: Boolean = false,
    val affectedOrderIds: List<Long> = emptyList()
)
