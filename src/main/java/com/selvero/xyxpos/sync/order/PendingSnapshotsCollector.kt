/*
 * Gathers pending snapshots recovered from a former master's database for the given token.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.FormerMasterPendingRecovery
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class PendingSnapshotsCollector(
    private val formerDatabase: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val fresh: String?
) {
    /**
     * A non-null fresh snapshot goes after the recovered ones. A null adds nothing, so the result
     * can be empty.
     */
    fun collect(): List<String> =
        FormerMasterPendingRecovery.pendingSnapshots(formerDatabase, token) + listOfNotNull(fresh)
}
