/*
 * Runs one outbox recovery round over the given database and request, with start and finish trace
 * events written when a trace is given.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.log.CoreRecoveryTrace
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun runConfirmedPeerOutboxRound(
    trace: CoreRecoveryTrace?,
    database: CoreRoomDatabase,
    request: DeviceControlRequestContext,
) {
    trace?.event("order_outbox_started")
    // The finish event is emitted only if this call returns without throwing.
    OrderSyncTaskService.recoverOrderTaskOutbox(
        database = database,
        request = request,
        verifyConfirmedSnapshot = true,
    )
    trace?.event("order_outbox_round_finished")
}
