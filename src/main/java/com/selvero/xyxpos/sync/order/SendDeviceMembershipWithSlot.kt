/*
 * Sends one device-membership payload while holding a slot from a shared pool, which limits how
 * many sends can run at once. It returns the SN on success and null when the send reports failure.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPayload
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 发送设备成员信息期间占用一个发送槽位，发送结束后释放。
 *
 * 发送成功返回设备 SN，失败返回 null。
 */
internal suspend fun sendDeviceMembershipWithSlot(
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    sn: String,
    payload: SyncPayload
): String? {
    // The slot is acquired before the try block, so the finally block releases only a slot that
    // was actually taken.
    OrderSyncTaskService.membershipSendSlots.acquire()
    return try {
        // This throws if the coroutine was cancelled while it waited for a slot. The runtime check
        // that follows runs only once a slot is held.
        currentCoroutineContext().ensureActive()
        OrderSyncTaskService.requireMembershipRuntime(manager, expectedShopToken)
        if (manager.sendDeviceMembership(sn, payload)) {
            sn
        } else {
            null
        }
    } finally {
        OrderSyncTaskService.membershipSendSlots.release()
    }
}
