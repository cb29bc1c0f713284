/*
 * Sends requests to the master one at a time and acknowledges each success. A stale route or a
 * failed send returns false at once, leaving that request and all later ones unacknowledged.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject

suspend fun forwardPendingDeviceTypes(
    requests: List<JSONObject>,
    routeStillCurrent: () -> Boolean,
    sendToMaster: suspend (JSONObject) -> Boolean,
    acknowledge: suspend (JSONObject) -> Unit
): Boolean {
    requests.forEach { request ->
        if (!routeStillCurrent() || !sendToMaster(request)) return false
        acknowledge(request)
    }
    return true
}
