/*
 * Marks a desk as cleaned by delegating to DeskCleaningCommands with the caller's database and
 * captured shop scope token.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun completeDeskCleaning(
    database: CoreRoomDatabase,
    deskId: Long,
    expectedRecordId: Long?,
    automatic: Boolean,
    capturedScopeToken: ShopDataScopeToken
) {
    // The nullable expectedRecordId and the automatic flag are passed through unchanged.
    DeskCleaningCommands.clean(
        db = database,
        deskId = deskId,
        expectedRecordId = expectedRecordId,
        automatic = automatic,
        token = capturedScopeToken
    )
}
