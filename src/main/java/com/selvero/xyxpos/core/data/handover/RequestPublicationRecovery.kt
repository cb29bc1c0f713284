/*
 * Passes the database and shop scope token to HandoverBusinessCommands.resumeConfirmed; it takes
 * no record and returns nothing.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun requestPublicationRecovery(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
) {
    HandoverBusinessCommands.resumeConfirmed(database, token)
}
