/*
 * Keeps a per-shop marker row in the key-value table that says a desk-view publication is still
 * owed, and replays that marker on a background worker. recordInTransaction writes the marker
 * inside the caller's open transaction. request hands the database and token to the worker, which
 * calls recover. recover reads the marker, invalidates the committed desk view and table snapshot,
 * publishes the desk projection, and then deletes the row only if its value is unchanged. The
 * caller's execution check and the shop binding are checked again between each step.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.MutationRecoveryWorker
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object DeskViewPublicationStore {
    private const val TAG = "DeskViewPublication"
    /**
     * SupervisorJob keeps one failed job from cancelling the others in this scope, and uncaught
     * failures go to the handler tagged with TAG.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() +
                Dispatchers.IO +
                CoreCoroutineFailures.handler(TAG),
        )
    /**
     * The failed and exhausted callbacks only log, so the marker row stays in place for a later
     * pass.
     */
    private val worker =
        MutationRecoveryWorker(
            scope = scope,
            recover = ::recover,
            failed = { token: ShopDataScopeToken, error: Exception ->
                logSyncFailure(TAG, "桌台视图恢复失败，保留原责任 token=$token", null, error)
            },
            exhausted = { token: ShopDataScopeToken ->
                CoreLogger.w(TAG, "桌台视图恢复达到单轮上限，等待下次有效唤醒 token=$token")
            },
        )

    /**
     * There is one row per shop, so shop 42 maps to "desk_view_publication:42" and a repeated
     * record replaces the earlier one.
     */
    internal fun key(shopId: Long): String = "desk_view_publication:$shopId"

    internal fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // This throws IllegalStateException outside a transaction, so the marker commits or rolls
        // back together with the caller's own writes.
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        // A fresh UUID version makes each record a distinct value, so the compare-and-delete in
        // recover cannot remove a record written after the one it read.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key = key(token.shopId),
                value =
                    JSONObject()
                        .fluentPut("shopId", token.shopId)
                        .fluentPut("version", UUID.randomUUID().toString())
                        .toJSONString(),
            ),
        )
    }

    fun request(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
    ) {
        // Cancellation is rethrown so coroutine cancellation still propagates, while any other
        // failure to enqueue is only logged.
        try {
            worker.request(database, token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logSyncFailure(TAG, "桌台视图登记失败，保留原责任 token=$token", null, error)
        }
    }

    private fun validate(
        validateExecution: () -> Unit,
        token: ShopDataScopeToken,
    ) {
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
    }

    /**
     * Returns true when there is no marker or the marker was removed, and false when publication
     * failed or the row now holds a different value.
     */
    internal fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): Boolean {
        validate(validateExecution, token)
        val dao = database.coreKeyValueDao()
        val record = dao.getByKey(key(token.shopId))
        // The check runs again after the read, because the shop scope may have changed while the
        // query ran.
        validate(validateExecution, token)
        if (record == null) return true
        return try {
            // A payload for another shop, or one with a blank version, throws
            // IllegalArgumentException; the catch below logs it and returns false without deleting
            // the row.
            val payload = requireNotNull(JSON.parseObject(record.value))
            require(payload.getLong("shopId") == token.shopId)
            require(!payload.getString("version").isNullOrBlank())
            DeskInfoUtil.invalidateCommittedDeskView(token)
            OrderUtil.invalidateCommittedTableSnapshot(token)
            // If publishCommittedDeskProjection returns false, check throws, and the row is kept
            // for a later attempt.
            check(
                OrderSyncBridge.publishCommittedDeskProjection(token) {
                    validate(validateExecution, token)
                },
            ) {
                "桌台视图监听尚未全部完成"
            }
            ShopScopedDatabaseTransaction.run(
                database = database,
                token = token,
                validateOrigin = { validate(validateExecution, token) },
            ) {
                // The row is deleted by key and value together, so a newer record written during
                // publication survives.
                dao.deleteByKeyAndValue(record.key, record.value)
            }
            // Reads false when a record with a new version replaced the one read earlier, so
            // recover reports the work as not finished.
            val cleared = dao.getByKey(record.key) == null
            validate(validateExecution, token)
            cleared
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The raw stored value is logged with the error, and false is returned with the row
            // left in place.
            logSyncFailure(
                TAG,
                "桌台视图发布失败，保留原责任 token=$token key=${record.key}",
                record.value,
                error,
            )
            false
        }
    }
}
