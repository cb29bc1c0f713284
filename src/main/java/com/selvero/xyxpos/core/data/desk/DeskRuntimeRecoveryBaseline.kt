/*
 * Captures, inside a shop-scoped transaction, whether the shop has local business data and each
 * desk's existence and useStatus. Later, within a transaction, it answers whether a given desk
 * still matches that capture. Call capture first; isCurrent then compares the live state against
 * the stored snapshot. If business data existed at capture, isCurrent returns false for every
 * desk.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

class DeskRuntimeRecoveryBaseline private constructor(
    internal val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    private val hasLocalBusinessData: Boolean,
    private val states: Map<Long, State>
) {
    /**
     * check throws unless a transaction is open. A desk missing from the snapshot counts as absent
     * with a null status. The desk is unchanged only if existence and useStatus match, no
     * desk_record row exists for it in this shop, and it has no snapshot version key; any
     * difference is logged and returns false.
     */
    internal fun isCurrent(database: CoreRoomDatabase, deskId: Long): Boolean {
        check(database.inTransaction())
        if (hasLocalBusinessData) return false
        val before = states[deskId] ?: State(false, null)
        val currentDesk = database.deskInfoDao().getById(deskId, token.shopId)
        val current = State(currentDesk != null, currentDesk?.useStatus)
        val hasNewOpening = database.openHelper.readableDatabase.query(
            "SELECT 1 FROM desk_record WHERE deptId=? AND deskId=? LIMIT 1",
            arrayOf(token.shopId, deskId)
        ).use { it.moveToFirst() }
        val version = database.coreKeyValueDao()
            .getByKey(TableStatusSnapshotVersions.prefix(token.shopId) + "desk:$deskId")
            ?.value
        val unchanged = before == current && !hasNewOpening && version == null
        if (!unchanged) {
            CoreLogger.w(
                "DeskInfoUtil",
                "保留请求期间已提交的桌态 token=$token deskId=$deskId before=$before current=$current " +
                    "hasNewOpening=$hasNewOpening version=$version"
            )
        }
        return unchanged
    }

    /**
     * As a data class, State compares by value, so before == current checks both existence and
     * useStatus.
     */
    private data class State(val exists: Boolean, val useStatus: String?)

    companion object {
        fun capture(database: CoreRoomDatabase, token: ShopDataScopeToken): DeskRuntimeRecoveryBaseline {
            return ShopScopedDatabaseTransaction.run(database, token, {}) {
                val hasLocalBusinessData = BusinessLocalDataInspector.hasLocalBusinessData(database, token)
                // With business data present, no per-desk states are stored, because isCurrent
                // returns false before reading them.
                val states = if (hasLocalBusinessData) emptyMap()
                else database.deskInfoDao().getAll(token.shopId).associate {
                    it.id to State(true, it.useStatus)
                }
                DeskRuntimeRecoveryBaseline(database, token, hasLocalBusinessData, states)
            }
        }
    }
}
