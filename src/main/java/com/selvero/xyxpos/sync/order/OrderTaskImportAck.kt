/*
 * Pairs a SyncDataTaskResult with the shop id it belongs to.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.task.SyncDataTaskResult

data class OrderTaskImportAck(
    val shopId: Long,
    val result: SyncDataTaskResult
)
