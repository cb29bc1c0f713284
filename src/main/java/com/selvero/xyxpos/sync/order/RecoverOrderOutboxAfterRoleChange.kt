/*
 * Forwards the recovery database and request context to
 * OrderSyncTaskService.recoverOrderTaskOutbox, taking no role decision, and returns that call's
 * result.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun coreRecoveryDatabaseOrderOutbox(
    recoveryDatabase: CoreRoomDatabase,
    orderRecoveryRequest: DeviceControlRequestContext
) = OrderSyncTaskService.recoverOrderTaskOutbox(recoveryDatabase, orderRecoveryRequest)
