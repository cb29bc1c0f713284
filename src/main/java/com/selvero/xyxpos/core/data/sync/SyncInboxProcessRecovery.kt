/*
 * Runs a shop's inbox recovery at most once per database and scope token for as long as this
 * object lives. A weak map keyed by database holds one flag per token, so a database that is no
 * longer referenced drops its entries. The outer lock only guards the lookup, while recovery
 * itself runs under a per-token lock, so different shops do not wait on each other.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.WeakHashMap

internal class SyncInboxProcessRecovery {
    private val states = WeakHashMap<CoreRoomDatabase, MutableMap<ShopDataScopeToken, RecoveryState>>()

    fun recoverOnce(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        recover: () -> Unit,
    ) {
        // A non-positive shop id throws IllegalArgumentException before any state is created.
        require(token.shopId > 0L)
        val state = synchronized(states) {
            states.getOrPut(database) { mutableMapOf() }.getOrPut(token) { RecoveryState() }
        }
        // A concurrent caller for the same token blocks here until recovery finishes, then returns
        // at the ready check.
        synchronized(state) {
            if (state.ready) return
            // If recover throws, ready stays false, so the next call retries.
            recover()
            state.ready = true
        }
    }

    private class RecoveryState(var ready: Boolean = false)

    companion object {
        /**
         * The same statement that recoverPreviousProcessInbox runs: it moves the shop's RECEIVED
         * rows to FAILED.
         */
        const val RECOVER_SQL = """
            UPDATE sync_inbox_event
            SET state = 'FAILED', last_error = 'previous sync process ended before import completed'
            WHERE shop_id = :shopId AND state = 'RECEIVED'
        """
    }
}
