/*
 * Forwards the database, recovery record and shop scope token to
 * HandoverBusinessCommands.commitAcceptedLocally, adding no steps of its own, and returns its
 * snapshot.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot

internal suspend fun recoverAcceptedShift(
    database: CoreRoomDatabase,
    record: HandoverRecoveryRecord,
    token: ShopDataScopeToken,
): PosShiftSessionSnapshot = HandoverBusinessCommands.commitAcceptedLocally(
    database = database,
    record = record,
    token = token,
)
