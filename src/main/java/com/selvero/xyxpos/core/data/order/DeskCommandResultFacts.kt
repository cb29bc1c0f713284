/*
 * Applies and exports the desk-level side facts of one desk record: order process rows that have
 * no order, and desk command receipts stored as key-value entries. applyBroadcast checks an
 * incoming body against the shop scope token, then decodes each process and receipt and saves each
 * one in its own shop-scoped transaction. export reads the same kinds of facts for a record from
 * the local database, in the shape applyBroadcast reads. currentReceipt builds that shape from one
 * receipt for a list of record ids. validateExecution and ShopDataScope.requireUnchanged are
 * called again before and after the work.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject as OrgJSONObject

object DeskCommandResultFacts {
    /**
     * Envelope errors throw before any entry is touched. Errors in single entries are gathered and
     * handed to SyncFailureIsolation.requireComplete only after the scope is checked once more.
     */
    fun applyBroadcast(
        db: CoreRoomDatabase,
        body: JSONObject,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ) {
        val recordId = validateEnvelope(body, token, validateExecution)
        val recordFailures = mutableListOf<Exception>()

        // Execution and scope are checked before the failure is recorded, so a scope change during
        // the loop throws here instead of being logged as an ordinary entry error.
        fun recordFailure(raw: Any?, failure: Exception) {
            validateExecution()
            ShopDataScope.requireUnchanged(token)
            recordFailures.add(failure)
            logSyncFailure(
                "DeskCommandFacts",
                "桌台附属事实保存失败 token=$token recordId=$recordId",
                JSON.toJSONString(raw),
                failure
            )
        }

        // Each entry is saved on its own; failures are collected and reported once all entries were tried.
        for (raw in requireNotNull(body.getJSONArray("processes"))) {
            try {
                val process = decodeProcess(
                    requireNotNull(raw as? JSONObject), recordId, token
                )
                // The receipt list is empty here, so each process gets its own transaction.
                persist(db, recordId, token, listOf(process), emptyList(), validateExecution)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                recordFailure(raw, exception)
            }
        }
        // A missing receipts array throws here, after the processes above were already saved.
        for (raw in requireNotNull(body.getJSONArray("receipts"))) {
            try {
                val receipt = decodeReceipt(requireNotNull(raw as? JSONObject), recordId, token)
                persist(db, recordId, token, emptyList(), listOf(receipt), validateExecution)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                recordFailure(raw, exception)
            }
        }
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        SyncFailureIsolation.requireComplete(recordFailures)
    }

    fun export(
        db: CoreRoomDatabase,
        recordId: Long,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit = {}
    ): JSONObject {
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        // Export goes ahead only under local order mutation authority; otherwise check throws
        // IllegalStateException.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        val prefixes = listOf(
            "desk_open_receipt:", "desk_edit_receipt:", "desk_clean_receipt:"
        )
        // Keys hold the kind and the shop id, so shop 7 queries "desk_open_receipt:7:". The
        // trailing colon keeps shop 70 out. An entry is kept when any of its three record id
        // fields equals recordId.
        val receipts = prefixes
            .flatMap { db.coreKeyValueDao().getByKeyPrefix("$it${token.shopId}:") }
            .filter { entry ->
                try {
                    val body = JSON.parseObject(entry.value)
                    body.getLong("recordId") == recordId ||
                        body.getLong("targetRecordId") == recordId ||
                        body.getLong("expectedRecordId") == recordId
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    logSyncFailure(
                        "DeskCommandFacts",
                        "桌台收据无法解析 shopId=${token.shopId} recordId=$recordId key=${entry.key}",
                        entry.value,
                        exception
                    )
                    // An entry that cannot be parsed is logged and left out rather than failing
                    // the whole export.
                    false
                }
            }
        return JSONObject()
            .fluentPut("recordId", recordId)
            .fluentPut("shopId", token.shopId)
            .fluentPut(
                "processes",
                db.orderProcessDao().getByDeskRecordId(recordId, token.shopId)
                    .filter { it.orderId == null }
            )
            .fluentPut("receipts", receipts)
            .also {
                validateExecution()
                ShopDataScope.requireUnchanged(token)
            }
    }

    /**
     * Builds one export-shaped object per record id, with empty processes. For recordIds [5, 9]
     * and a command whose recordId is 9, the first object has no receipts and the second holds the
     * receipt.
     */
    internal fun currentReceipt(
        recordIds: List<Long>,
        shopId: Long,
        command: OrgJSONObject,
        receipt: CoreKeyValueEntity
    ): JSONArray {
        return JSONArray(recordIds.map { recordId ->
            val matched = command.optLong("recordId") == recordId ||
                command.optLong("targetRecordId") == recordId ||
                command.optLong("expectedRecordId") == recordId
            OrgJSONObject()
                .put("recordId", recordId)
                .put("shopId", shopId)
                .put("processes", JSONArray())
                .put(
                    "receipts",
                    JSONArray(JSON.toJSONString(if (matched) listOf(receipt) else emptyList<CoreKeyValueEntity>()))
                )
        })
    }

    private fun validateEnvelope(
        body: JSONObject,
        token: ShopDataScopeToken,
        beforeVisibleMutation: () -> Unit
    ): Long {
        beforeVisibleMutation()
        ShopDataScope.requireUnchanged(token)
        // A missing shopId gives null and so fails this check.
        require(body.getLong("shopId") == token.shopId)
        // getLongValue yields 0 for a missing recordId, which the positive check rejects.
        return body.getLongValue("recordId").also { require(it > 0L) }
    }

    private fun decodeProcess(
        body: JSONObject,
        recordId: Long,
        token: ShopDataScopeToken
    ): OrderProcessEntity {
        val process = OrderProcessJson.decode(body)
        require(process.id > 0L)
        require(process.deptId == token.shopId)
        require(process.recordId == recordId)
        require(process.orderId == null)
        return process
    }

    private fun decodeReceipt(
        body: JSONObject,
        recordId: Long,
        token: ShopDataScopeToken
    ): CoreKeyValueEntity {
        val entity = CoreKeyValueEntity(
            key = requireNotNull(body.getString("key")),
            value = requireNotNull(body.getString("value")),
            updatedAt = requireNotNull(body.getLong("updatedAt"))
        )
        val value = OrgJSONObject(entity.value)
        require(value.getLong("shopId") == token.shopId)
        require(
            value.optLong("recordId") == recordId ||
                value.optLong("targetRecordId") == recordId ||
                value.optLong("expectedRecordId") == recordId
        )
        // The expected key is rebuilt from the decoded command. Any prefix other than open or
        // clean is decoded as an edit command, so an unknown prefix fails either in decoding or at
        // the key comparison.
        val expectedKey = when {
            entity.key.startsWith("desk_open_receipt:") ->
                DeskOpeningCommands.receiptKey(DeskOpeningCommand.decode(value))
            entity.key.startsWith("desk_clean_receipt:") ->
                DeskCleaningCommands.receiptKey(DeskCleaningCommand.decode(value))
            else -> DeskEditingCommand.decode(value).let {
                "desk_edit_receipt:${it.shopId}:${it.sourceSn}:${it.commandId}"
            }
        }
        require(entity.key == expectedKey)
        return entity
    }

    private fun persist(
        db: CoreRoomDatabase,
        recordId: Long,
        token: ShopDataScopeToken,
        processes: List<OrderProcessEntity>,
        receipts: List<CoreKeyValueEntity>,
        beforeVisibleMutation: () -> Unit
    ) {
        ShopScopedDatabaseTransaction.run(
            db, token, beforeVisibleMutation
        ) {
            // The desk record must exist for this shop; otherwise the transaction throws before
            // anything is inserted.
            requireNotNull(db.deskRecordDao().getById(recordId, token.shopId))
            db.orderProcessDao().insertAll(processes)
            receipts.forEach { receipt ->
                db.coreKeyValueDao().getByKey(receipt.key)?.let {
                    // An existing receipt under the same key must have the same value. Only
                    // updatedAt can change through the replace below.
                    require(it.value == receipt.value)
                }
                db.coreKeyValueDao().insertOrReplace(receipt)
            }
            // The view publication is recorded inside the same transaction as the inserted rows.
            DeskViewPublicationStore.recordInTransaction(db, token)
        }
        // The in-memory process cache is cleared after every persist call, including calls that
        // save only receipts.
        OrderProcessStore.clearMemory()
    }
}
