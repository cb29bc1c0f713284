package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CoreRoomDatabase.compactOutgoingBlock(
    token: ShopDataScopeToken,
    validateExecution: () -> Unit
): Int {
    // Captured here so the non-suspending check can still see cancellation of this coroutine.
    val context = coroutineContext
    return SyncOutboxCompactor.run(this, token) {
        // Cancellation is checked before validateExecution, so a cancelled caller gets
        // CancellationException rather than a validation failure.
        context.ensureActive()
        validateExecution()
    }
}
