/*
 * Keeps one pending deletion row per shop and hold in the key-value table, lists a shop's pending
 * rows, and removes a row only while its stored value is unchanged. recordInTransaction must run
 * inside the caller's open transaction. applySnapshot soft-deletes the hold locally. When
 * orderDeleted is set, it also soft-deletes the order's related rows and clears its sync marker in
 * one transaction. It then advances the order revision and notifies listeners. All work except
 * recording runs inside ShopDataScope.withUnchanged for the token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

object HeldOrderDeletionCommands {
    /**
     * Hook that takes hold ids and a scope token; it stays null until something assigns it.
     */
    var submit: (suspend (List<Long>, ShopDataScopeToken) -> Unit)? = null

    /**
     * One key per shop and hold, so recording again for the same hold replaces the earlier row;
     * shop 7, hold 42 gives held_order_deletion_pending:7:42.
     */
    private fun key(shopId: Long, holdId: Long): String =
        "held_order_deletion_pending:$shopId:$holdId"

    internal fun recordInTransaction(fact: HeldOrderDeletion, token: ShopDataScopeToken) {
        CoreDatabaseManager.database.apply {
            // Throws IllegalStateException unless a transaction is already open, so the pending
            // row commits or rolls back together with the caller's other writes.
            check(inTransaction())
            coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = key(token.shopId, fact.holdId),
                    value = fact.encode().toString(),
                )
            )
        }
    }

    fun pending(token: ShopDataScopeToken): List<HeldOrderDeletion> {
        val records = mutableListOf<HeldOrderDeletion>()
        ShopDataScope.withUnchanged(token) {
            // The colon after shopId stops the trailing wildcard from spilling into other shops,
            // so shop 1 never matches keys of shop 12.
            CoreDatabaseManager.database.openHelper.readableDatabase.query(
                "SELECT value FROM core_key_value WHERE `key` GLOB ?",
                arrayOf("held_order_deletion_pending:${token.shopId}:*")
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // A stored value that is not valid JSON throws here and aborts the whole
                    // listing.
                    records += HeldOrderDeletion.decode(JSONObject(cursor.getString(0)))
                }
            }
        }
        return records
    }

    fun markQueued(fact: HeldOrderDeletion, token: ShopDataScopeToken) {
        ShopDataScope.withUnchanged(token) {
            // Matching the value as well as the key means a deletion re-recorded with different
            // content after it was read stays pending.
            CoreDatabaseManager.database.openHelper.writableDatabase.execSQL(
                "DELETE FROM core_key_value WHERE `key` = ? AND value = ?",
                arrayOf(key(token.shopId, fact.holdId), fact.encode().toString())
            )
        }
    }

    fun applySnapshot(fact: HeldOrderDeletion, token: ShopDataScopeToken) {
        // Throws IllegalArgumentException on a non-positive hold id or a negative timestamp, and
        // allows a recordId only when the order itself is deleted.
        require(fact.holdId > 0 && fact.deletedAt >= 0 &&
            (fact.recordId == null || fact.orderDeleted))
        ShopDataScope.withUnchanged(token) {
            val database = CoreDatabaseManager.database
            database.runInTransaction {
                // The hold is marked deleted even when orderDeleted is false.
                database.holdOrderDao().markDeleted(fact.holdId, token.shopId, fact.deletedAt)
                if (fact.orderDeleted) {
                    database.orderInfoDao().markDeleted(fact.holdId, token.shopId, fact.deletedAt)
                    database.orderAuditRequestSnapshotDao()
                        .markDeletedByOrderIds(listOf(fact.holdId), token.shopId)
                    database.orderApprovalContinuationDao()
                        .markDeletedByOrderIds(listOf(fact.holdId), token.shopId)
                    fact.recordId?.let {
                        database.deskRecordDao().markDeletedIds(listOf(it), token.shopId, fact.deletedAt)
                    }
                    // Removes the sync-required marker so a deleted order is not left flagged for
                    // sync.
                    database.coreKeyValueDao().deleteByKey(
                        OrderSyncRequiredMarkerStore.markerKey(token.shopId, fact.holdId)
                    )
                }
            }
            // Runs after the transaction has committed, still inside the scope check.
            OrderSyncBridge.advanceOrderRevision(listOf(fact.holdId), token.shopId)
            OrderSyncBridge.notifyRemoteOrderImportedListenersOnly(fact.holdId)
        }
    }
}
