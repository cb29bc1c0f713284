/*
 * Asks the retained leader to release a recovered order snapshot, identified by the offer's
 * snapshotId, and only logs any failure other than cancellation, so the caller carries on.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun OrderSyncTaskService.releaseRecoveredOrderSnapshot(
    retainedLeader: SyncLeaderFenceToken,
    offer: JSONObject,
    request: DeviceControlRequestContext,
    orderId: Long,
    shopToken: ShopDataScopeToken,
) {
    runCatching {
        // getString throws when the offer has no snapshotId; that happens inside runCatching, so
        // it is logged like a failed request.
        OrderSyncTaskService.requestDeviceControl(
            masterSn = retainedLeader.leaderSn,
            action = "ORDER_RECOVERY_RELEASE",
            body = JSONObject()
                .put("snapshotId", offer.getString("snapshotId")),
            context = request,
        )
    }.onFailure { releaseError ->
        // Cancellation must propagate instead of being logged as a release failure
        if (releaseError is CancellationException) throw releaseError
        // The log line carries order id, shop token, fence and the full offer.
        CoreLogger.e(
            "OrderSyncTaskService",
            "\u8ba2\u5355\u6062\u590d\u5feb\u7167\u91ca\u653e\u5931\u8d25 orderId=" +
                "$orderId token=$shopToken fence=$retainedLeader offer=$offer",
            releaseError,
        )
    }

}
