/*
 * Runs one full publication for a marker and turns any ordinary failure into false after logging
 * it, while cancellation still propagates to the caller.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.util.concurrent.CancellationException

internal suspend fun recoverAttempt(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    marker: CoreKeyValueEntity,
    validateExecution: () -> Unit
): Boolean {
    return try {
        DeskMutationPublicationStore.publish(database, token, marker, validateExecution)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // validateExecution runs before the log call, so if it throws, its exception replaces the
        // original one and neither the log nor the false result is reached.
        validateExecution()
        logSyncFailure(
            "DeskPublication",
            "桌台发布失败，保留原责任 token=$token key=${marker.key}",
            marker.value,
            error
        )
        false
    }
}
