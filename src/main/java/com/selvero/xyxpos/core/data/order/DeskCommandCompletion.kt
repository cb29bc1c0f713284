/*
 * Captures and replays a versioned snapshot of a desk command's effects. capture checks that the
 * receipt row under receiptKey holds the command, then gathers the affected desk records and each
 * desk's use status into a body stamped with a table status snapshot version. apply parses such a
 * body, checks it against the command, record ids and desk ids, applies the desk status mutations,
 * stores the receipt row if it is absent and returns the primary record. clearPending removes a
 * receipt row only while it still holds the given value.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.util.DeskInfoUtil

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object DeskCommandCompletion {
    fun capture(
        db: CoreRoomDatabase,
        command: JSONObject,
        receiptKey: String,
        recordIds: Set<Long>,
        deskIds: Set<Long>,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): JSONObject {
        // Re-checks that execution may continue and the shop binding is still published.
        fun validate() {
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
        }
        validate()
        require(command.getLong("shopId") == token.shopId)
        // Capture proceeds only under local order authority; otherwise check throws
        // IllegalStateException.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        val tableAuthority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        val result = TableStatusSnapshotVersions.capture(db, token, tableAuthority, ::validate) { sequence ->
            validate()
            // The receipt row must already exist and hold exactly command.toString(), so the
            // command has to be stored before capture is called.
            val byKey = requireNotNull(db.coreKeyValueDao().getByKey(receiptKey))
            require(byKey.value == command.toString())
            // Each explicit record id must resolve, while a desk without an active record adds
            // nothing; distinctBy drops the duplicate when an explicit record is also a desk's
            // active record.
            val records = recordIds
                .map { requireNotNull(db.deskRecordDao().getById(it, token.shopId)) }
                .plus(deskIds.mapNotNull { db.deskRecordDao().getActiveByDeskId(it, token.shopId) })
                .distinctBy(DeskRecordEntity::id)
            require(records.all { it.deskId in deskIds })
            val tableStates = JSONObject()
            deskIds.forEach { deskId ->
                val desk = requireNotNull(db.deskInfoDao().getById(deskId, token.shopId))
                // Keys are desk ids as strings, the form that apply checks the deskStates keys
                // against.
                tableStates.put(deskId.toString(), desk.useStatus)
            }
            TableStatusSnapshotVersion(tableAuthority, sequence).writeTo(
                JSONObject()
                    .put("command", command)
                    .put("deskStates", tableStates)
                    .put("records", JSONArray(JSON.toJSONString(records)))
                    .put("facts", DeskCommandResultFacts.currentReceipt(records.map {
                        requireNotNull(it.id)
                    }, token.shopId, command, byKey))
            )
        }
        // Validating again after the snapshot keeps a result from being returned if execution or
        // the shop binding changed during capture.
        validate()
        return result
    }

    @Throws(JSONException::class)
    fun apply(
        db: CoreRoomDatabase,
        command: JSONObject,
        receiptKey: String,
        recordIds: Set<Long>,
        deskIds: Set<Long>,
        primaryRecordId: Long,
        body: JSONObject,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): DeskRecordEntity {
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        // Both sides are parsed with fastjson before comparing, so a difference in key order alone
        // does not fail the check.
        require(command.getLong("shopId") == token.shopId &&
            JSON.parseObject(body.getJSONObject("command").toString()) == JSON.parseObject(command.toString()))
        val records = JSON.parseArray(body.getJSONArray("records").toString()).map { entry ->
            requireNotNull(DeskInfoUtil.parseDeskRecordPayload(entry))
        }
        // Record ids must be unique, cover every requested id, and primaryRecordId must be
        // requested: with record ids [5, 7] and recordIds {5}, primary 5 passes but primary 7
        // fails.
        require(records.map { requireNotNull(it.id) }.let { ids ->
            ids.size == ids.distinct().size && ids.containsAll(recordIds) && primaryRecordId in recordIds
        })
        require(records.isEmpty() || records.all {
            it.deptId == token.shopId && it.deskId in deskIds
        })
        val tableStates = body.getJSONObject("deskStates")
        // deskStates must name exactly the requested desks, with no missing or extra keys.
        require(tableStates.keys().asSequence().toSet() == deskIds.map(Long::toString).toSet())
        val expectedCommand = command.toString()
        val existing = db.coreKeyValueDao().getByKey(receiptKey)?.value
        // A different command already stored under receiptKey is rejected before any mutation
        // runs.
        require(existing == null || existing == expectedCommand)
        try {
            // Each record is applied with an empty map; any reported failure makes requireComplete
            // throw, so the receipt is never written after a partial apply.
            DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
                db,
                records.map { record ->
                    DeskInfoUtil.RemoteDeskStatusMutation(record, emptyMap())
                },
                deskIds.associateWith { deskId ->
                    DeskStatusEnum.fromValue(tableStates.getString(deskId.toString()))
                },
                token,
                { },
                validateExecution,
                TableStatusSnapshotVersion.parse(body)
            ).also { result ->
                SyncFailureIsolation.requireComplete(result.failures)
            }
            // The receipt is read again inside the transaction because it may have changed since
            // the earlier read; it is inserted only when still absent.
            ShopScopedDatabaseTransaction.run(db, token, validateExecution) {
                val pending = db.coreKeyValueDao().getByKey(receiptKey)
                require(pending == null || pending.value == expectedCommand) { "桌台命令身份冲突" }
                if (pending == null) db.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(receiptKey, expectedCommand)
                )
            }
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            // The primary record is read after the mutations so the caller gets its applied state.
            val record = requireNotNull(db.deskRecordDao().getById(primaryRecordId, token.shopId))
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            return record
        } finally {
            // Publication is requested even when validation or the mutation throws.
            DeskViewPublicationStore.request(db, token)
        }
    }

    fun clearPending(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        key: String,
        value: String
    ) {
        try {
            // The conditional delete keeps a row whose value was replaced by a different command.
            ShopScopedDatabaseTransaction.run(db, token, { Unit }) {
                db.openHelper.writableDatabase.execSQL(
                    "DELETE FROM core_key_value WHERE `key` = ? AND value = ?",
                    arrayOf(key, value)
                )
            }
        } catch (cause: CancellationException) { throw cause } catch (cause: Exception) {
            // Cancellation is rethrown, while other failures are only logged, so callers continue
            // after a failed cleanup.
            logSyncFailure(
                "DeskCommandCompletion",
                "桌台命令意图清理未完成 token=$token key=$key",
                value,
                cause
            )
        }
    }
}
