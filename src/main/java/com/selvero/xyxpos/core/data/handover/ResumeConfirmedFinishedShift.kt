/*
 * Delegates to HandoverBusinessCommands.commitAcceptedLocally with the same database, record and
 * token arguments as recoverAcceptedShift, so the two functions share one code path.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot

internal suspend fun resumeConfirmedFinishedShift(
    database: CoreRoomDatabase,
    record: HandoverRecoveryRecord,
    token: ShopDataScopeToken,
): PosShiftSessionSnapshot = HandoverBusinessCommands.commitAcceptedLocally(
    database = database,
    record = record,
    token = token,
)
