/*
 * Wraps a typed string body; timestamp defaults to the construction time.
 */
package com.selvero.xyxpos.sync.model

data class SyncPayload(
    val type: SyncPayloadType,
    val body: String,
    val timestamp: Long = System.currentTimeMillis()
)
