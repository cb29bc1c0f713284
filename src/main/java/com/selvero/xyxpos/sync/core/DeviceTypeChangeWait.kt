/*
 * Holds everything a pending device type change wait needs: its lookup key, the request origin,
 * serials and ids, the master's start time, the request body, and a deferred to complete.
 */
package com.selvero.xyxpos.sync.core

import kotlinx.coroutines.CompletableDeferred

data class DeviceTypeChangeWait(
    val key: DeviceTypeChangeWaitKey,
    val origin: DeviceControlRequestContext,
    val localSn: String,
    val requestId: String,
    val masterSn: String,
    val masterSinceMillis: Long,
    val requestBody: String,
    val completion: CompletableDeferred<Unit>
)
