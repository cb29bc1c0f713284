/*
 * Copies the authoritative database from the master when this device has a ready role decision, is
 * not the host, and knows the master's serial number. The master is reported in the result lists
 * as a success or a failure. In any other state it returns the empty dispatch result without
 * contacting anyone.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessageDispatchResult

import java.util.concurrent.CancellationException

internal suspend fun refreshAuthoritativeDatabaseFromMasterNow(
    request: DeviceControlRequestContext,
    token: ShopDataScopeToken,
    force: Boolean
): BusinessMessageDispatchResult {
    request.requireCurrent()
    val manager = request.manager
    OrderSyncTaskService.requireMembershipRuntime(manager, token)
    val latestRoleDecision = manager.latestRoleDecision
    // Becomes an empty string when the decision, selected peer or profile is missing.
    val masterSn = latestRoleDecision
        ?.selectedMasterPeer
        ?.profile
        ?.sn
        .orEmpty()
    // A null isHost also counts as not a follower and returns the empty result.
    if (latestRoleDecision == null || !latestRoleDecision.ready ||
        latestRoleDecision.localProfile.isHost != false || masterSn.isBlank()
    ) {
        return OrderSyncTaskService.emptyBusinessMessageDispatchResult()
    }
    return try {
        OrderSyncTaskService.copyAuthoritativeDatabaseFromMaster(request, masterSn, force)
        BusinessMessageDispatchResult("", listOf(masterSn), listOf(masterSn), emptyList())
    } catch (exception: Exception) {
        // Cancellation propagates, while any other error becomes a result with the master in the
        // last list.
        if (exception is CancellationException) throw exception
        CoreLogger.e("OrderSyncTaskService", "主动获取主 POS 权威数据库失败 shopId=${token.shopId} master=$masterSn", exception)
        BusinessMessageDispatchResult("", listOf(masterSn), emptyList(), listOf(masterSn))
    }
}
