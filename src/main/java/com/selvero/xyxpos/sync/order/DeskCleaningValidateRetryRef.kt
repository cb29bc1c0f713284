/*
 * Zero-argument function object that behaves exactly like DeskCleaningValidateRef: each invoke
 * builds a DeskCleaningCapture from the four stored values and runs it.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext

internal class DeskCleaningValidateRetryRef(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val manager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken
) : () -> Unit {
    override fun invoke() {
        // Each call constructs a fresh capture, so repeated retries never reuse a previous capture
        // instance.
        DeskCleaningCapture(execution, token, manager, fence)()
    }
}
