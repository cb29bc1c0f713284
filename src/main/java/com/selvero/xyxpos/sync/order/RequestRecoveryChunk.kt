/*
 * Fetches one recovery chunk from the retained leader, sending the snapshot object unchanged as
 * the request body.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import org.json.JSONObject

internal suspend fun OrderSyncTaskService.requestRecoveryChunk(
    snapshot: JSONObject,
    request: DeviceControlRequestContext,
    retainedLeader: SyncLeaderFenceToken,
): JSONObject {
    // Checks the request context is still current before sending anything.
    request.requireCurrent()
    return OrderSyncTaskService.requestDeviceControl(
        masterSn = retainedLeader.leaderSn,
        action = "ORDER_RECOVERY_CHUNK",
        body = snapshot,
        context = request,
    )
}
