/*
 * Runs a desk cleaning command through DeskCleaningCommands.captureResult and returns its JSON
 * result. The execution check is a DeskCleaningCapture built from the coroutine context, the shop
 * token, the sync manager and the leader fence.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

internal suspend fun DeskCleaningSyncBlock(
    database: CoreRoomDatabase,
    command: DeskCleaningCommand,
    token: ShopDataScopeToken,
    execution: CoroutineContext,
    syncManager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken
): JSONObject {
    return DeskCleaningCommands.captureResult(
        db = database,
        command = command,
        token = token,
        validateExecution = DeskCleaningCapture(
            execution = execution,
            token = token,
            syncManager = syncManager,
            fence = fence
        )
    )
}
