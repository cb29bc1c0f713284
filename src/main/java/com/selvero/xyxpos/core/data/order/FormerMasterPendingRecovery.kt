/*
 * Moves pending work from a former master device into the local database and then clears it from
 * the sender's store. The sender's snapshot holds key/value entries that are either inventory
 * dirty-outbox rows or offline business requests. The snapshot goes first to receive, whose answer
 * of accepted and failed keys then goes to acknowledge with the same snapshot. receive checks and
 * applies each entry in its own shop-scoped transaction and writes receipt rows, so a repeated
 * delivery is checked against what is already stored and not applied twice. acknowledge deletes
 * the accepted rows and either drops the snapshot or keeps it for another attempt.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyOutboxPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FormerMasterPendingRecovery {
    /**
     * Returns the raw snapshots stored under this shop's recovery prefix, which acknowledge writes
     * when some entries failed, so they can be delivered again.
     */
    fun pendingSnapshots(database: CoreRoomDatabase, token: ShopDataScopeToken): List<String> {
        ShopDataScope.requireUnchanged(token)
        return database.coreKeyValueDao().getByKeyPrefix(MasterBusinessHandoff.recoveryPrefix(token.shopId)).map { it.value }
    }

    /**
     * Each entry succeeds or fails on its own and lands in accepted or failed. A changed shop
     * scope, a failed origin check or a cancellation aborts the whole call instead.
     */
    suspend fun receive(
        database: CoreRoomDatabase,
        raw: String,
        sourceSn: String,
        token: ShopDataScopeToken,
        candidateSn: String,
        validateOrigin: () -> Unit
    ): JSONObject = withContext(Dispatchers.IO) {
        // The outer context is captured so validate can be passed as a function reference to the
        // transaction helper and still check cancellation of this call.
        val execution = coroutineContext
        fun validate() {
            execution.ensureActive()
            ShopDataScope.requireUnchanged(token)
            validateOrigin()
        }
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
        val source = JSON.parseObject(raw)
        val sourceTransactionId = source.getString("transactionId")
        // Rejects the whole snapshot unless it names a transaction, was made for this shop and is
        // addressed to this candidate.
        require(
            sourceSn.isNotBlank() &&
                !sourceTransactionId.isNullOrBlank() &&
                source.getLongValue("shopId") == token.shopId &&
                source.getString("candidateSn") == candidateSn
        )
        val accepted = JSONArray()
        val failed = JSONArray()
        // Desk order ids are collected across all entries so that one change notification can be
        // sent after the loop.
        val deskOrderIds = linkedSetOf<Long>()
        // Plans of business entries that failed; later entries that overlap one of them are
        // refused instead of being applied out of order.
        val failedBusinessPlans = mutableListOf<MutationSqlPlan>()
        // Business requests go in sequence order; unreadable ones just before all other entries.
        val sortedEntries = source.getJSONArray("entries").map { it as com.alibaba.fastjson.JSONObject }
            .sortedBy { entry ->
                val key = entry.getString("key")
                when {
                    // Example: business sequences 5 and 3, one business value that will not parse,
                    // and one inventory key sort as 3, 5, the unparsable one, then the inventory
                    // key.
                    !key.startsWith("offline_business_request:") -> Long.MAX_VALUE
                    else -> try {
                        JSON.parseObject(entry.getString("value")).getLongValue("sequence")
                    } catch (_: Exception) {
                        Long.MAX_VALUE - 1
                    }
                }
            }
            .also { entries -> require(entries.map { it.getString("key") }.distinct().size == entries.size) }
        // The index is needed so composedTail can look only at entries that come after this one.
        sortedEntries.forEachIndexed { entryIndex, entry ->
            val key = requireNotNull(entry.getString("key"))
            val value = requireNotNull(entry.getString("value"))
            val entryDeskOrderIds = linkedSetOf<Long>()
            // Set once the business journal decodes, so a later failure in this entry can still
            // add its plan to failedBusinessPlans.
            var failedPlan: MutationSqlPlan? = null
            try {
                runInterruptible {
                    // Handoff work is serialized and runs on a thread that can be interrupted, so
                    // cancelling the coroutine stops the blocking database work.
                    ConfirmedLocalMutation.serializeHandoff {
                        coroutineContext.ensureActive()
                        ShopDataScope.requireUnchanged(token)
                        validateOrigin()
                        ShopScopedDatabaseTransaction.run(database, token, ::validate) {
                            val transactionDao = database.coreKeyValueDao()
                            // Inventory entries are checked against the live inventory row instead
                            // of being replayed as a business mutation.
                            if (key.startsWith(GoodsInventoryDirtyOutboxPolicy.keyPrefix(token.shopId))) {
                                val expected = requireNotNull(GoodsInventoryDirtyOutboxPolicy.parse(key, value, token.shopId))
                                val row = requireNotNull(source.getJSONObject("inventoryRows").getString(key))
                                // The receipt key includes the expected version, so each version
                                // of a dirty row gets its own receipt.
                                val receiptKey = "master_handoff_recovered_inventory:${token.shopId}:$key:${expected.version}"
                                val receipt = transactionDao.getByKey(receiptKey)?.value
                                // On a repeated delivery the stored receipt must hold exactly the
                                // same row content, or the entry fails.
                                if (receipt != null) {
                                    require(receipt == row) {
                                        "FORMER_MASTER_INVENTORY_RECEIPT_CONFLICT key=$key original=$raw receipt=$receipt"
                                    }
                                } else {
                                    val current = database.goodsInventoryDao()
                                        .getBySpecId(expected.targetType, expected.targetId, expected.specId, token.shopId)
                                    // A null version counts as 0, so an expected version of 0 also
                                    // matches a row that has no version.
                                    check(current != null && (current.version ?: 0) == expected.version) {
                                        "FORMER_MASTER_INVENTORY_CONFLICT key=$key original=$value current=$current"
                                    }
                                    // Both sides are parsed to JSON objects, so key order and
                                    // formatting do not matter; only the content must match.
                                    require(JSON.parseObject(row) == JSON.parseObject(JSON.toJSONString(current))) {
                                        "FORMER_MASTER_INVENTORY_CONTENT_CONFLICT key=$key original=$raw current=$current"
                                    }
                                    // Stores the dirty outbox entry locally together with a
                                    // receipt holding the row the sender saw.
                                    transactionDao.insertOrReplace(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(key, value))
                                    transactionDao.insertOrReplace(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(receiptKey, row))
                                }
                                return@run
                            }
                            val request = JSON.parseObject(value)
                            val business = ConfirmedLocalMutation.decodeJournal(request)
                            failedPlan = business
                            // The key must be rebuilt from the request's own completionId and
                            // shop, so a request cannot be filed under another id.
                            require(business.guards.isNotEmpty() &&
                                key == "offline_business_request:${token.shopId}:${request.getString("completionId")}" &&
                                request.getLongValue("shopId") == token.shopId
                            )
                            val requests = requireNotNull(request.getJSONArray("requests"))
                            val completed = request.getIntValue("completed")
                            // completed counts requests already done, so it must lie between 0 and
                            // the number of requests.
                            require(completed >= 0 && completed <= requests.size)
                            val revisions = requireNotNull(request.getJSONObject("revisions"))
                            // Each revision must have a positive order id and a value from 0 to
                            // Int.MAX_VALUE; a non-numeric entry throws and fails the entry.
                            revisions.forEach { (orderId, revision) ->
                                require(orderId.toLong() > 0L && revision.toString().toLong() in 0..Int.MAX_VALUE)
                            }
                            val receiptKey = "master_handoff_recovered:${token.shopId}:${request.getString("completionId")}"
                            val receipt = transactionDao.getByKey(receiptKey)?.value
                            // A receipt from an earlier delivery only has to describe the same
                            // operation; the steps below still run.
                            if (receipt != null) {
                                val receiptOperation = JSON.parseObject(JSON.parseObject(receipt).getString("original"))
                                require(OfflineMutationRequestQueue.sameOperation(receiptOperation, request)) {
                                    "FORMER_MASTER_RECEIPT_CONFLICT source=$sourceSn key=$key original=$value receipt=$receipt"
                                }
                            }
                            val completedRecord = transactionDao.getByKey(
                                OfflineMutationRequestQueue.completedKey(token.shopId, request.getString("completionId"))
                            )?.value?.let { JSON.parseObject(it) }
                            when {
                                // Already finished locally: nothing is applied, but the record
                                // must be this operation and have every request completed.
                                completedRecord != null -> {
                                    require(
                                        OfflineMutationRequestQueue.sameOperation(completedRecord, request) &&
                                            completedRecord.getIntValue("completed") == completedRecord.getJSONArray("requests").size
                                    ) { "FORMER_MASTER_COMPLETION_CONFLICT key=$key original=$raw completed=$completedRecord" }
                                }
                                else -> {
                                    // Already queued locally: the stored request is kept and only
                                    // its completed count is merged.
                                    val queued = transactionDao.getByKey(key)?.value?.let { JSON.parseObject(it) }
                                    if (queued != null) {
                                        require(OfflineMutationRequestQueue.sameOperation(queued, request)) {
                                            "FORMER_MASTER_REQUEST_ID_CONFLICT key=$key original=$value current=$queued"
                                        }
                                        // Progress is never rolled back: stored 2 and incoming 1
                                        // stays 2, stored 1 and incoming 3 becomes 3.
                                        queued["completed"] = maxOf(queued.getIntValue("completed"), request.getIntValue("completed"))
                                        transactionDao.insertOrReplace(com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(key, queued.toJSONString()))
                                    } else {
                                        // A new request that overlaps a plan that failed earlier
                                        // in this snapshot is refused, because its guards would
                                        // assume the missing earlier state.
                                        check(failedBusinessPlans.none {
                                            ConfirmedMutationConflictPolicy.overlaps(it, business)
                                        }) {
                                            "FORMER_MASTER_PREDECESSOR_UNRESOLVED key=$key original=$raw"
                                        }
                                        val journal = MutationSqlJournal(ConfirmedLocalMutation.sqlPort(database))
                                        journal.requireShopScope(business, token.shopId)
                                        // Also treated as applied when a later overlapping chain already is.
                                        val applied = journal.isApplied(business) ||
                                            composedTail(database, business, sortedEntries.drop(entryIndex + 1), token.shopId)
                                                ?.let(journal::isApplied) == true
                                        // The plan is applied only when neither it nor a later
                                        // overlapping chain ending with it is already reflected in
                                        // the rows.
                                        if (!applied) journal.apply(business)
                                        // Queues the request as committed with its revisions,
                                        // inside the same transaction as the applied mutation.
                                        OfflineMutationRequestQueue.enqueueCommitted(database, request, token, revisions)
                                        val publication = com.alibaba.fastjson.JSONArray()
                                        // Desk requests are republished as copies marked
                                        // reportBackend false.
                                        requests.filterIsInstance<com.alibaba.fastjson.JSONObject>()
                                            .filter { it.getString("kind") == "DESK" }
                                            .forEach { publication.add(JSON.parseObject(it.toJSONString()).fluentPut("reportBackend", false)) }
                                        DeskMutationPublicationStore.recordInTransaction(database, token, publication)
                                        DeskViewPublicationStore.recordInTransaction(database, token)
                                        // Order ids are held per entry and merged only after the
                                        // transaction succeeds, so a failed entry adds no ids.
                                        request.getJSONArray("orders").forEach { entryDeskOrderIds.add(it.toString().toLong()) }
                                    }
                                    // Reached for both queued and new requests, not for an already
                                    // completed one; it records the sender and the original value
                                    // for later deliveries.
                                    transactionDao.insertOrReplace(
                                        com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(
                                            receiptKey,
                                            com.alibaba.fastjson.JSONObject()
                                                .fluentPut("sourceSn", sourceSn)
                                                .fluentPut("original", value)
                                                .toJSONString()
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
                // Runs only when the entry's transaction finished without throwing.
                deskOrderIds.addAll(entryDeskOrderIds)
                accepted.put(JSONObject().put("key", key).put("value", value))
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A scope or origin failure here is not caught, so it ends the whole call instead
                // of being recorded as a failed entry.
                coroutineContext.ensureActive()
                ShopDataScope.requireUnchanged(token)
                validateOrigin()
                // A failure before the journal decodes leaves failedPlan null, and then nothing is
                // added.
                failedPlan?.let(failedBusinessPlans::add)
                CoreLogger.e(
                    "FormerMasterPendingRecovery",
                    "旧主责任接收失败 source=$sourceSn token=$token key=$key value=$value snapshot=$raw",
                    cause
                )
                // The full stack trace is returned so the sender can see why this key failed.
                failed.put(JSONObject().put("key", key).put("error", cause.stackTraceToString()))
            }
        }
        // Checked again so a scope change during the loop is not hidden behind a
        // successful-looking answer.
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
        if (deskOrderIds.isNotEmpty()) {
            // The entries are already committed, so a failed notification is only logged and the
            // call still returns its answer.
            try {
                OrderSyncBridge.notifyOrdersChanged(database, token, deskOrderIds.toList())
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    "FormerMasterPendingRecovery",
                    "旧主责任已耐久接收，投影通知失败 source=$sourceSn token=$token orders=$deskOrderIds",
                    cause
                )
            }
        }
        // The answer carries the transaction id, which acknowledge checks against the identity.
        JSONObject().put("id", source.getString("transactionId")).put("accepted", accepted).put("failed", failed)
    }

    /**
     * Runs on the side that sent the snapshot, with receive's answer; nothing is deleted unless
     * the answer covers exactly the snapshot's keys.
     */
    suspend fun acknowledge(
        database: CoreRoomDatabase,
        raw: String,
        response: JSONObject,
        identity: MasterBusinessHandoffIdentity,
        frozenSourceSnapshot: String = raw,
        validateOrigin: () -> Unit
    ) = withContext(Dispatchers.IO) {
        val execution = coroutineContext
        fun validate() {
            execution.ensureActive()
            ShopDataScope.requireUnchanged(identity.token)
            validateOrigin()
        }
        val source = JSON.parseObject(raw)
        // The request must be the frozen snapshot with only candidateSn stamped on; any other
        // difference is rejected.
        require(
            JSON.parseObject(frozenSourceSnapshot).fluentPut("candidateSn", identity.candidateSn) == source
        ) {
            "FORMER_MASTER_FROZEN_SOURCE_CHANGED original=$frozenSourceSnapshot request=$raw"
        }
        // Shop, candidate and transaction ids must match the identity in the snapshot and in the
        // answer.
        require(
            source.getLongValue("shopId") == identity.token.shopId &&
                source.getString("candidateSn") == identity.candidateSn &&
                source.getString("transactionId") == identity.transactionId &&
                response.getString("id") == identity.transactionId
        )
        // Maps each original key to its value so that accepted values can be checked one by one.
        val original = source.getJSONArray("entries").map { it as com.alibaba.fastjson.JSONObject }
            .associate { it.getString("key") to it.getString("value") }
        val accepted = response.getJSONArray("accepted")
        val failed = response.getJSONArray("failed")
        // Example: original keys a, b, c with accepted a, c and failed b passes; a key listed
        // twice or left out fails.
        val acceptedKeys = (0 until accepted.length()).map { accepted.getJSONObject(it).getString("key") }
        val failedKeys = (0 until failed.length()).map { failed.getJSONObject(it).getString("key") }
        val responseKeys = acceptedKeys + failedKeys
        // Every original entry must be answered exactly once.
        require(responseKeys.size == responseKeys.distinct().size && responseKeys.toSet() == original.keys) {
            "FORMER_MASTER_ACK_INCOMPLETE original=$raw response=$response"
        }
        // The deletions run in one serialized shop-scoped transaction, so either all of them
        // happen or none do.
        runInterruptible {
            ConfirmedLocalMutation.serializeHandoff {
                ShopScopedDatabaseTransaction.run(
                    database,
                    identity.token,
                    ::validate
                ) {
                    val transactionDao = database.coreKeyValueDao()
                    (0 until accepted.length()).forEach { index ->
                        val acknowledged = accepted.getJSONObject(index)
                        val key = acknowledged.getString("key")
                        val value = acknowledged.getString("value")
                        // An accepted value must be the one that was sent for that key.
                        require(original[key] == value) {
                            "FORMER_MASTER_ACK_CHANGED key=$key value=$value original=$raw response=$response"
                        }
                        // The key and the acknowledged value are both passed, so a row holding a
                        // different value is left in place.
                        transactionDao.deleteByKeyAndValue(key, value)
                    }
                    val recoveryKey = MasterBusinessHandoff.recoveryKey(identity.token.shopId, identity.transactionId)
                    // With no failures the export row and the recovery row are both removed, in
                    // each case matched to the frozen snapshot.
                    if (failed.length() == 0) {
                        transactionDao.deleteByKeyAndValue(
                            "master_handoff_export:${identity.token.shopId}",
                            frozenSourceSnapshot
                        )
                        transactionDao.deleteByKeyAndValue(recoveryKey, frozenSourceSnapshot)
                    } else {
                        // With failures the raw snapshot is kept under the recovery key, where
                        // pendingSnapshots will find it for another attempt.
                        transactionDao.insertOrReplace(
                            com.selvero.xyxpos.core.data.db.CoreKeyValueEntity(recoveryKey, raw)
                        )
                    }
                }
            }
        }
    }

    /**
     * Wakes mutation processing and both desk publication stores after accepted entries have been
     * committed.
     */
    fun wakeAccepted(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        ConfirmedLocalMutation.wakeUp(database, token)
        DeskMutationPublicationStore.request(database, token)
        DeskViewPublicationStore.request(database, token)
    }

    // Folds later overlapping business plans onto the head; null when none overlap or a baseline does not match.
    private fun composedTail(
        database: CoreRoomDatabase,
        head: MutationSqlPlan,
        laterEntries: List<com.alibaba.fastjson.JSONObject>,
        shopId: Long
    ): MutationSqlPlan? {
        val port = ConfirmedLocalMutation.sqlPort(database)
        var composed = head
        var used = false
        // Only business entries are considered; entries that do not parse or belong to another
        // shop are skipped and not composed.
        laterEntries.forEach { entry ->
            if (!entry.getString("key").startsWith("offline_business_request:")) return@forEach
            val later = try {
                JSON.parseObject(entry.getString("value"))
                    .also { require(it.getLongValue("shopId") == shopId) }
                    .let(ConfirmedLocalMutation::decodeJournal)
            } catch (_: Exception) {
                return@forEach
            }
            // Later entries that do not overlap the plan built so far are left out of the chain.
            if (!ConfirmedMutationConflictPolicy.overlaps(composed, later)) return@forEach
            // Unlike a parse error, a shop-scope failure here is not caught and propagates, so the
            // head entry fails.
            MutationSqlJournal(port).requireShopScope(later, shopId)
            // Guards are keyed by query, so each query keeps one guard for the whole chain.
            val guardsByQuery = composed.guards.associateBy { it.query }.toMutableMap()
            later.guards.forEach { guard ->
                guardsByQuery[guard.query]?.let { existing ->
                    if (!matchesMutationRowBaseline(port, guard.query, guard.before, existing.after)) return null
                }
                // The composed guard keeps the earliest before and the latest after: head A to B,
                // then later B to C, gives A to C.
                val initial = guardsByQuery[guard.query]?.before ?: guard.before
                guardsByQuery[guard.query] = guard.copy(before = initial)
            }
            // The composed plan has an empty first argument and holds only guards, so it serves as
            // an isApplied check and is never passed to apply.
            composed = MutationSqlPlan(emptyList(), guardsByQuery.values.toList())
            used = true
        }
        // Returns null when no later entry joined the chain, so the caller relies only on the
        // head's own check.
        return composed.takeIf { used }
    }
}
