/*
 * Wraps a former database and shop scope token, so that invoking the object returns the pending
 * snapshot strings that FormerMasterPendingRecovery finds there.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.FormerMasterPendingRecovery
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

private class ArchivedPendingSnapshots(private val formerDatabase: CoreRoomDatabase, private val token: ShopDataScopeToken) {
    operator fun invoke(): List<String> = FormerMasterPendingRecovery.pendingSnapshots(formerDatabase, token)
}
