/*
 * Withdraws the unconfirmed first-master proposal that matches the fence's shop, leader and epoch,
 * first through the sync manager and then in local config, checking that the request is still
 * current throughout.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMasterState
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

internal suspend fun abandonFirstMasterSwitchBlock(
    request: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken,
) {
    request.requireCurrent()
    val store = SyncLocalConfigStore(checkNotNull(OrderSyncTaskService.applicationContext))
    val masterState = SyncMasterState(fence.shopId, fence.leaderSn, fence.epoch)
    if (!store.hasUnconfirmedFirstMasterProposal(masterState)) return
    try {
        request.manager.abandonUnconfirmedMaster(fence, request::requireCurrent)
    } catch (failure: Throwable) {
        // The local proposal is cleared even when the manager call fails, and the original failure
        // is rethrown afterwards.
        check(
            store.abandonFirstMasterProposal(masterState, request::requireCurrent)
        )
        throw failure
    }
    check(store.abandonFirstMasterProposal(masterState, request::requireCurrent))
}
