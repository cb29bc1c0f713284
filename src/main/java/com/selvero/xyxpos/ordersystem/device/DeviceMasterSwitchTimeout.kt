/*
 * Suspend callback that runs a DeviceMasterSwitchAttempt built from the origin check, targetSn,
 * shop data scope token and database, and returns the fence token it yields.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

internal class DeviceMasterSwitchTimeout(
    private val validateOrigin: () -> Unit,
    private val targetSn: String,
    private val token: ShopDataScopeToken,
    private val database: CoreRoomDatabase
) : suspend (CoroutineScope) -> SyncLeaderFenceToken {
    /**
     * 240_000 ms is four minutes, after which withTimeout cancels the attempt and throws
     * TimeoutCancellationException.
     */
    override suspend fun invoke(scope: CoroutineScope): SyncLeaderFenceToken = withTimeout(
        240_000L,
        DeviceMasterSwitchAttempt(
            validateOrigin, targetSn, token, database
        )
    )
}
