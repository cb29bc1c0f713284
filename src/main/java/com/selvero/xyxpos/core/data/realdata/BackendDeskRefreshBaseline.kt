/*
 * Snapshots the local facts for one desk or one desk record as a JSON string, and later checks
 * that they have not changed. capture and captureRecord take the snapshot inside a shop-scoped
 * transaction. requireUnchanged rereads it with the same keys and compares the two strings. Only
 * one of deskId and recordId is set by these factories, and that choice decides what read
 * serializes.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** 普通桌台（record=null）与其他来源快照。 */
class BackendDeskRefreshBaseline private constructor(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val deskId: Long?,
    val recordId: Long?,
    private val before: String
) {
    /**
     * Throws IllegalStateException when called outside a transaction, or when the reread string
     * differs in any way from the captured one.
     */
    fun requireUnchanged() {
        // must be called inside a database transaction
        check(database.inTransaction())
        // The reread uses the same keys as the capture, so any difference comes from the data and
        // not from the query.
        val current = read(database, token, deskId, recordId)
        check(before == current) {
            "桌台请求期间本地事实已变化，保留推送重取详情 token=$token deskId=$deskId before=$before current=$current"
        }
    }
    companion object {
        fun capture(deskId: Long, token: ShopDataScopeToken): BackendDeskRefreshBaseline {
            val database = CoreDatabaseManager.database
            // The capture runs in its own transaction, so the desk, rows and version key are read
            // together.
            return ShopScopedDatabaseTransaction.run(database, token, {}) {
                BackendDeskRefreshBaseline(database, token, deskId, null, read(database, token, deskId, null))
            }
        }
        fun captureRecord(recordId: Long, token: ShopDataScopeToken): BackendDeskRefreshBaseline {
            val database = CoreDatabaseManager.database
            return ShopScopedDatabaseTransaction.run(database, token, {}) {
                BackendDeskRefreshBaseline(database, token, null, recordId, read(database, token, null, recordId))
            }
        }
        private fun read(database: CoreRoomDatabase, token: ShopDataScopeToken, deskId: Long?, recordId: Long?): String {
            // Record mode serializes only that one record, and includes it even when it is marked
            // deleted.
            if (recordId != null) return JSON.toJSONString(database.deskRecordDao().getIncludingDeleted(recordId, token.shopId))
            requireNotNull(deskId)
            // Desk mode copies every desk_record row for this shop and desk as raw column strings.
            // The ORDER BY id keeps the same rows producing the same JSON.
            val rows = database.openHelper.readableDatabase.query("SELECT * FROM desk_record WHERE deptId=? AND deskId=? ORDER BY id", arrayOf(token.shopId, deskId)).use { cursor -> mutableListOf<List<String?>>().also { rows -> while (cursor.moveToNext()) rows.add(List(cursor.columnCount) { index -> if (cursor.isNull(index)) null else cursor.getString(index) }) } }
            // Combines the desk's useStatus, the rows and the stored snapshot version under the
            // shop prefix plus "desk:" plus deskId. A missing desk or key adds null to the list.
            return JSON.toJSONString(listOf(
                database.deskInfoDao().getById(deskId, token.shopId)?.useStatus,
                rows,
                database.coreKeyValueDao().getByKey(TableStatusSnapshotVersions.prefix(token.shopId) + "desk:" + deskId)?.value
            ))
        }
    }
}
