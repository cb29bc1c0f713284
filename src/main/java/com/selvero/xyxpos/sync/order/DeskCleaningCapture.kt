package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * The desk-cleaning execution check: the caller is still active, the shop binding is still
 * published, and the same manager still holds the leader fence the cleaning started under.
 */
internal class DeskCleaningCapture(
    private val execution: CoroutineContext,
    private val token: ShopDataScopeToken,
    private val syncManager: MasterSlaveSyncManager,
    private val fence: SyncLeaderFenceToken,
) : () -> Unit {
    override fun invoke() {
        execution.ensureActive()
        ShopDataScope.requirePublishedBinding(token)
        // Reference equality on the manager, so a replaced manager fails even with an equal fence.
        check(OrderSyncTaskService.syncManager === syncManager && syncManager.currentRoleCoordinatorToken() == fence)
    }
}
