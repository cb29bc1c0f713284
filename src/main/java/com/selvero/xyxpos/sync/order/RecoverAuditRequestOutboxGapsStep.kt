/*
 * Passes the recovery database, request context and role decision unchanged to
 * OrderSyncTaskService.recoverAuditRequestOutboxGaps; the expression body gives this step that
 * call's return type and value.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncRoleDecision

internal suspend fun coreRecoveryDatabaseAuditRequestOutbox(
    recoveryDatabase: CoreRoomDatabase,
    request: DeviceControlRequestContext,
    decision: SyncRoleDecision
) = OrderSyncTaskService.recoverAuditRequestOutboxGaps(recoveryDatabase, request, decision)
