/*
 * Sends one LAN control action to a peer device on the IO dispatcher and returns the peer's JSON
 * reply, picking a timeout from the action name unless the caller supplies one.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.LanControlRequests
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun OrderSyncTaskService.requestDeviceControl(
    request: DeviceControlRequestContext,
    target: String,
    action: String,
    body: JSONObject,
    timeoutMillis: Long? = null
): JSONObject = withContext(Dispatchers.IO) {
    // Bulk transfers and database refreshes get longer timeouts than ordinary control actions.
    val timeout = timeoutMillis ?: when (action) {
        "REFRESH_DB" -> 5 * 60 * 1000L
        "SET_LOCAL_MASTER" -> 5 * 60 * 1000L
        "APP_UPDATE_CHUNK" -> 30_000L
        "RESOURCE_CHUNK" -> 30_000L
        "APP_UPDATE_META" -> 5 * 60 * 1000L
        "RESOURCE_META" -> 5 * 60 * 1000L
        else -> 15_000L
    }
    // An explicit timeoutMillis always wins, so passing 1000 for REFRESH_DB waits 1 s rather than
    // 300 000 ms; the context's requireCurrent is passed as the validation callback.
    LanControlRequests.request(
        manager = request.manager,
        peer = target,
        action = action,
        body = body,
        validate = request::requireCurrent,
        timeoutMillis = timeout
    )
}
