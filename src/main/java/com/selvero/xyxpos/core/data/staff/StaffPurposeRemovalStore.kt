/*
 * Keeps a per-shop queue, in the core key-value table, of staff session removals caused by a
 * device purpose change, with one row per session id under a shop-scoped key prefix. record writes
 * an encoded remove payload inside the caller's transaction. pending reads the queued rows.
 * confirmFromMaster checks each row against a master snapshot and deletes it through complete once
 * that snapshot shows the session as removed. Rows are deleted by key and value together, so a row
 * that record rewrote after it was read stays queued.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

internal object StaffPurposeRemovalStore {
    /**
     * The trailing colon keeps shop 1's prefix from also matching keys of shop 12.
     */
    private fun prefix(token: ShopDataScopeToken) = "staff_purpose_removal:${token.shopId}:"

    fun record(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        session: PosStaffLoginSession,
    ) {
        // Callers must already hold a transaction, and the session must belong to the token's shop
        // and carry a non-blank sn.
        check(database.inTransaction())
        require(session.shopId == token.shopId && session.sn.isNotBlank())
        val payload = StaffSessionRemovePayload(
            staffId = session.staffId,
            sessionId = session.sessionId,
            sn = session.sn,
            reason = StaffSessionRemovalReason.DEVICE_PURPOSE_CHANGED,
            removedAtMillis = System.currentTimeMillis(),
        )
        // The key ends in the session id, so recording the same session again replaces its earlier
        // payload.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = prefix(token) + session.sessionId,
                value = StaffLoginMessageCodec.encodeRemove(payload),
            ),
        )
    }

    fun pending(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ): List<CoreKeyValueEntity> {
        // The scope is checked both before and after the read, so rows read while the shop changed
        // are never returned.
        ShopDataScope.requireUnchanged(token)
        return database.coreKeyValueDao().getByKeyPrefix(prefix(token))
            .also { ShopDataScope.requireUnchanged(token) }
    }

    fun complete(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        entry: CoreKeyValueEntity,
        validateSource: () -> Unit = {},
    ) {
        // This rejects entries queued under another shop's prefix.
        require(entry.key.startsWith(prefix(token)))
        ShopDataScope.withUnchanged(token) {
            database.runInTransaction {
                // Any throw from either check rolls back the delete.
                validateSource()
                database.coreKeyValueDao().deleteByKeyAndValue(entry.key, entry.value)
                validateSource()
            }
        }
    }

    // Completes pending removals that the master snapshot lists as removed and no longer holds.
    fun confirmFromMaster(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        snapshot: StaffSessionSnapshotPayload,
        validateSource: () -> Unit,
    ) {
        validateSource()
        pending(database, token).forEach { entry ->
            try {
                val remove = requireNotNull(StaffLoginMessageCodec.decodeRemove(entry.value))
                validateSource()
                // For example, a session id listed in removedSessionIds but still present in
                // sessions stays pending.
                val removed = remove.sessionId in snapshot.removedSessionIds &&
                    snapshot.sessions.none { it.sessionId == remove.sessionId }
                if (removed) complete(database, token, entry, validateSource)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "StaffPurposeRemoval",
                    "主机会话删除确认失败 key=${entry.key} body=${entry.value} token=$token",
                    error,
                )
            }
        }
    }
}
