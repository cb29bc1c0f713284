/*
 * Zero-argument function object that stores an execution context, shop token, manager and leader
 * fence token, and runs a DeskCleaningCapture with them when invoked.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext

internal class DeskCleaningValidateRef(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken
) : () -> Unit {
    override fun invoke() {
        // A new capture is built on every invoke, always from the same four values given at
        // construction.
        DeskCleaningCapture(execution, token, manager, fence)()
    }
}
