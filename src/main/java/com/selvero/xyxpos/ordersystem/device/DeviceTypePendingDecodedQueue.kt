/*
 * Bundles kept rows, their validated batch, corrupt bodies and rows dropped from the queue.
 */
package com.selvero.xyxpos.ordersystem.device

data class DeviceTypePendingDecodedQueue(
    val rows: List<Any>,
    val batch: DeviceTypePendingBatch,
    val corruptBodies: List<String>,
    val removedRows: List<Any>
)
