/*
 * Sends one shared sync payload to every target serial number at the same time on the IO
 * dispatcher, and returns the non-null send results in the order of the targets.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPayload

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * 并行 dispatch 到所有目标，按顺序收集非空结果。
 */
internal suspend fun CoroutineScope.dispatchDeviceMembershipSucceeded(
    targets: List<String>,
    manager: MasterSlaveSyncManager,
    expectedShopToken: ShopDataScopeToken,
    payload: SyncPayload
): List<String> {
    // All async jobs start before any await, so the sends overlap. mapNotNull then awaits them in
    // list order and drops targets whose send gave null, and an empty target list gives an empty
    // list.
    return targets.map { targetSn ->
        async(Dispatchers.IO) {
            sendDeviceMembershipWithSlot(
                manager = manager,
                expectedShopToken = expectedShopToken,
                sn = targetSn,
                payload = payload
            )
        }
    }.mapNotNull { it.await() }
}
