package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import kotlin.coroutines.CoroutineContext

// Argument-free reference to validate, bound to the captured execution context, scope token, manager and fence.
internal fun validateReference(
    execution: CoroutineContext,
    token: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken
): () -> Unit = {
    validate(execution, token, manager, fence)
}
