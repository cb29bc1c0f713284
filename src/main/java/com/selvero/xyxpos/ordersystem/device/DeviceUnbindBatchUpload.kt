/*
 * Drops records already marked reported, splits the rest into batches, and handles each batch in
 * turn. For each batch it asks route for a backend, sends the distinct sn values, then calls
 * confirm, or calls failed with the error.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.CancellationException

internal suspend fun uploadDeviceUnbindBatches(
    records: List<JSONObject>,
    route: () -> DeviceBackendRoute?,
    send: suspend (DeviceBackendRoute, List<String>) -> Unit,
    confirm: suspend (List<JSONObject>) -> Unit,
    failed: (List<JSONObject>, Exception) -> Unit,
    pendingBatch: (List<JSONObject>) -> List<JSONObject>
) {
    // Remote records go in chunks of 100, local records one per batch.
    val batches = records
        .filterNot { it.getBooleanValue("reported") }
        .let { pending ->
            pending.filterNot { it.getBooleanValue("isLocal") }.chunked(100) +
                pending.filter { it.getBooleanValue("isLocal") }.map { listOf(it) }
        }

    // Once a batch has failed, batches holding local records are skipped.
    var blocked = false
    for (batch in batches) {
        // pendingBatch narrows each batch just before sending; an empty result skips it.
        val remaining = pendingBatch(batch)
        if (remaining.isEmpty()) continue
        if (blocked && remaining.any { it.getBooleanValue("isLocal") }) continue

        // A null route ends the whole upload, so later batches stay unsent.
        val currentRoute = route() ?: return
        try {
            val snList = remaining.map { it.getString("sn") }.distinct()
            // A missing or blank sn throws here and is handled like a send failure.
            require(snList.all { !it.isNullOrBlank() })
            send(currentRoute, snList)
            confirm(remaining)
        } catch (error: CancellationException) {
            // Cancellation is rethrown instead of being reported through failed.
            throw error
        } catch (error: Exception) {
            failed(remaining, error)
            blocked = true
        }
    }
}
