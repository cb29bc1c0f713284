/*
 * Stores offline business mutation plans as per-shop key-value rows, numbered by a per-shop
 * sequence counter, and replays their captured network requests later. enqueueCommitted writes a
 * plan inside the caller's open transaction, and plans reads rows back in sequence order, logging
 * and skipping any row that fails validation. flushBefore, flushForDesk and flushIndependent
 * choose which plans to send, and each chosen plan goes through flushOne and flushCaptured. Those
 * save progress after every request, and once all requests are done they write a completion
 * receipt and delete the queued row. The shop scope token is checked around each step, so the work
 * stops if the active shop changes.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

object OfflineMutationRequestQueue {
    const val PREFIX = "offline_business_request:"
    /**
     * Every flushOne call passes the database, the token and the row's storage key as the key for
     * this shared object.
     */
    private val execution = OfflineRequestExecution<Triple<CoreRoomDatabase, ShopDataScopeToken, String>>()

    fun completedKey(
        shopId: Long,
        completionId: String
    ): String {
        return "offline_business_completed:$shopId:$completionId"
    }

    /**
     * Deep-copies the plan through a JSON round trip, so removing the progress fields never
     * changes the caller's object. For example, two plans that differ only in completed (1 versus
     * 3) or in attemptCount compare equal.
     */
    private fun operationOf(value: JSONObject): JSONObject = JSON.parseObject(value.toJSONString()).also {
        listOf("completed", "sequence", "attemptCount", "error").forEach(it::remove)
    }

    fun sameOperation(
        left: JSONObject,
        right: JSONObject
    ): Boolean {
        return operationOf(left) == operationOf(right)
    }

    fun enqueueCommitted(
        database: CoreRoomDatabase,
        plan: JSONObject,
        token: ShopDataScopeToken,
        capturedRevisions: JSONObject? = null
    ) {
        val dao = database.coreKeyValueDao()
        // The caller must already hold a transaction, so the sequence read, the sequence increment
        // and the plan insert commit together with the caller's own writes.
        check(database.inTransaction())
        ShopDataScope.requireUnchanged(token)
        val queued = JSON.parseObject(plan.toJSONString())
        val sequenceKey = "offline_business_sequence:${token.shopId}"
        // With no stored counter the first plan gets 1; a stored value of "7" gives 8. A value
        // that is not a number throws here and aborts the enqueue.
        val sequence = (dao.getByKey(sequenceKey)?.value?.toLong() ?: 0L) + 1L
        dao.insertOrReplace(CoreKeyValueEntity(sequenceKey, sequence.toString()))
        queued["sequence"] = sequence
        // Captured revisions are copied as given. Otherwise each id in the plan's orders array is
        // mapped to that order's current revision for this shop, or 0 if the order is not found.
        queued["revisions"] =
            capturedRevisions?.let { JSON.parseObject(it.toJSONString()) }
                ?: JSONObject().also { revisions ->
                    plan.getJSONArray("orders").forEach { orderId ->
                        val id = orderId.toString().toLong()
                        revisions[id.toString()] =
                            database.orderInfoDao().getByIdForShop(id, token.shopId)?.revision ?: 0
                    }
                }
        val size = queued.getJSONArray("requests").size
        val completed = queued.getIntValue("completed")
        // An absent completed field reads as 0. Any value outside 0 to the request count is
        // rejected before anything is stored.
        require(completed in 0..size)
        // The key depends only on the shop and the completionId, so enqueuing the same
        // completionId again replaces the earlier row.
        dao.insertOrReplace(
            CoreKeyValueEntity(
                "$PREFIX${token.shopId}:${plan.getString("completionId")}",
                queued.toJSONString()
            )
        )
    }

    fun entries(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<CoreKeyValueEntity> {
        ShopDataScope.requireUnchanged(shopId)
        // Rows whose value cannot be parsed sort as sequence 0, which puts them first. Rows with
        // equal sequence are ordered by key.
        return database.coreKeyValueDao().getByKeyPrefix("$PREFIX$shopId:").sortedWith(
            compareBy<com.selvero.xyxpos.core.data.db.CoreKeyValueEntity> {
                runCatching { JSON.parseObject(it.value).getLongValue("sequence") }.getOrDefault(0L)
            }.thenBy { it.key }
        )
    }

    fun plans(
        database: CoreRoomDatabase,
        shopId: Long
    ): List<Pair<CoreKeyValueEntity, JSONObject>> {
        // Rows that fail validation are logged and dropped from the result but stay in storage. A
        // CancellationException is rethrown so that cancellation is not logged as corruption.
        return entries(database, shopId).mapNotNull { row ->
            try {
                val plan = JSON.parseObject(row.value)
                require(plan.getLongValue("shopId") == shopId)
                val size = plan.getJSONArray("requests").size
                val completed = plan.getIntValue("completed")
                require(completed in 0..size)
                val revisions = requireNotNull(plan.getJSONObject("revisions"))
                revisions.forEach { (orderId, revision) ->
                    require(orderId.toLong() > 0L && revision.toString().toLong() in 0L until 2147483648L)
                }
                // A plan is accepted only if its decoded journal has at least one guard.
                require(ConfirmedLocalMutation.decodeJournal(plan).guards.isNotEmpty())
                row to plan
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                ConfirmedLocalMutation.logFailure(
                    "offline_corrupt",
                    JSONObject().apply {
                        put("shopId", shopId)
                        put("storageKey", row.key)
                        put("raw", row.value)
                    },
                    failure
                )
                null
            }
        }
    }

    fun coveredRevisions(
        database: CoreRoomDatabase,
        shopId: Long
    ): Map<Long, Long> {
        // The plans arrive in ascending sequence order, so when several plans share an order id,
        // the map keeps the revision from the plan with the highest sequence.
        return buildMap {
            plans(database, shopId).forEach { (_, plan) ->
                plan.getJSONObject("revisions").forEach { (id, revision) ->
                    put(id.toLong(), revision.toString().toLong())
                }
            }
        }
    }

    fun flushBefore(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        journal: MutationSqlPlan? = null,
        orderId: Long? = null
    ) {
        val plans = plans(database, token.shopId)
        // Chooses the starting blockers: plans whose journal overlaps the given journal, else
        // plans whose business scope includes orderId, else every plan.
        val baseCoverage: (Int) -> Boolean = when {
            journal != null -> { index ->
                ConfirmedMutationConflictPolicy.overlaps(journal, ConfirmedLocalMutation.decodeJournal(plans[index].second))
            }
            orderId != null -> { index ->
                PendingMutationBusinessScope.orderIds(token.shopId, plans[index].second) { part, failure ->
                    logScopeFailure(token, plans[index].second, part, failure)
                }.contains(orderId)
            }
            else -> { _ -> true }
        }
        val blockers = (plans.indices.filter(baseCoverage).toMutableSet())
        // Newest first, so older plans that overlap an added blocker are pulled in as well.
        plans.indices.reversed().forEach { index ->
            if (index in blockers) {
                // With plans 0, 1 and 2 and starting blockers {2}: if plan 2 overlaps plan 1,
                // index 1 is added. Index 1 is visited later in the reverse loop, so an overlap
                // with plan 0 then adds 0 as well.
                val current = ConfirmedLocalMutation.decodeJournal(plans[index].second)
                (0 until index).forEach { older ->
                    if (ConfirmedMutationConflictPolicy.overlaps(current, ConfirmedLocalMutation.decodeJournal(plans[older].second))) blockers.add(older)
                }
            }
        }
        // Blockers are flushed in ascending index, which is ascending sequence. The first failure
        // propagates and the remaining blockers are not sent.
        blockers.sorted().forEach { index -> flushOne(database, plans[index].first, token) }
    }

    fun flushForDesk(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long
    ) {
        // For each plan that touches the desk, flushBefore flushes that plan's overlapping plans.
        // flushBefore re-reads the queue on every call, so rows already flushed by an earlier
        // iteration are no longer there.
        plans(database, token.shopId).filter { (_, plan) ->
            PendingMutationBusinessScope.deskIds(token.shopId, plan) { part, failure ->
                logScopeFailure(token, plan, part, failure)
            }.contains(deskId)
        }.forEach { (_, plan) ->
            val decoded = ConfirmedLocalMutation.decodeJournal(plan)
            flushBefore(database, token, decoded)
        }
    }

    private fun logScopeFailure(
        token: ShopDataScopeToken,
        plan: JSONObject,
        part: Any?,
        failure: Exception
    ) {
        ConfirmedLocalMutation.logFailure(
            "offline_scope",
            JSONObject().apply {
                put("shopId", token.shopId)
                put("part", part)
                put("plan", plan)
            },
            failure
        )
    }

    fun flushIndependent(database: CoreRoomDatabase, token: ShopDataScopeToken, validateExecution: () -> Unit) {
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        // Replays only while this device reports itself as host provider and no handoff is
        // reserved. If the host-provider hook is null, it is treated as not host.
        if (OrderSyncBridge.isHostProvider?.invoke() != true || MasterBusinessHandoff.isReserved?.invoke() == true) return
        // The flush action runs validateExecution before flushOne, and failures are logged as
        // offline_retry together with the row key and the plan.
        replayIndependentOfflineMutations(
            plans(database, token.shopId),
            { ConfirmedLocalMutation.decodeJournal(it.second) },
            { validateExecution(); flushOne(database, it.first, token, validateExecution) },
            { (row, plan), failure ->
                ConfirmedLocalMutation.logFailure(
                    "offline_retry",
                    JSONObject().apply {
                        put("shopId", token.shopId)
                        put("storageKey", row.key)
                        put("plan", plan)
                    },
                    failure
                )
            }
        )
    }

    private fun flushOne(
        database: CoreRoomDatabase,
        row: CoreKeyValueEntity,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit = {}
    ) {
        val dao = database.coreKeyValueDao()
        validateExecution()
        // The first block passes the given action to executeNetwork with validation before and
        // after it. The second block performs the flush for this row.
        execution.execute(
            Triple(database, token, row.key),
            {
                validateExecution()
                ConfirmedLocalMutation.executeNetwork(it)
                validateExecution()
            },
            {
                validateExecution()
                ShopDataScope.requireUnchanged(token)
                // The row is re-read instead of using the passed value, so progress saved by an
                // earlier attempt is honoured. If the row is already gone, nothing is done.
                val current = dao.getByKey(row.key) ?: return@execute
                val plan = JSON.parseObject(current.value)
                val completionKey = completedKey(token.shopId, plan.getString("completionId"))
                val priorValue = dao.getByKey(completionKey)
                // An existing receipt must describe the same operation with every request
                // completed, otherwise this throws. If it matches, the queued row is deleted, but
                // only if its value is still the one read above.
                if (priorValue != null) {
                    val prior = JSON.parseObject(priorValue.value)
                    require(sameOperation(prior, plan) && prior.getIntValue("completed") == prior.getJSONArray("requests").size) {
                        "OFFLINE_COMPLETION_RECEIPT_CONFLICT token=$token original=$plan receipt=$priorValue"
                    }
                    ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
                        dao.deleteByKeyAndValue(current.key, current.value)
                    }
                    return@execute
                }
                try {
                    validateExecution()
                    flushCaptured(database, current, plan, token, validateExecution)
                } catch (failure: Exception) {
                    if (failure is CancellationException) throw failure
                    validateExecution()
                    ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
                        plan["error"] = failure.stackTraceToString()
                        plan["attemptCount"] = plan.getIntValue("attemptCount") + 1
                        dao.insertOrReplace(CoreKeyValueEntity(row.key, plan.toJSONString()))
                    }
                    throw failure
                }
            }
        )
        validateExecution()
        ShopDataScope.requireUnchanged(token)
    }

    private fun flushCaptured(
        database: CoreRoomDatabase,
        row: CoreKeyValueEntity,
        plan: JSONObject,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ) {
        val dao = database.coreKeyValueDao()
        ShopDataScope.requireUnchanged(token)
        val requests: JSONArray = plan.getJSONArray("requests")
        val deletedVoidIds = mutableListOf<Long>()
        // Sending resumes after the saved progress. For example, with completed 2 of 5 requests,
        // only indices 2, 3 and 4 are sent.
        for (index in plan.getIntValue("completed") until requests.size) {
            validateExecution()
            MasterBusinessHandoff.requireAvailable()
            check(OrderSyncBridge.isHostProvider?.invoke() == true) { "MASTER_CHANGED" }
            ConfirmedLocalMutation.executeNetwork { validateExecution(); ConfirmedLocalMutation.submitCapturedRequest(database, requests.getJSONObject(index), token) }
            // Progress is saved after each request, so a retry does not resend requests that
            // already succeeded. Unlike the other transactions here, this one is given a no-op
            // check, so the progress write does not run validateExecution.
            ShopScopedDatabaseTransaction.run(database, token, { Unit }) {
                plan["completed"] = index + 1
                dao.insertOrReplace(CoreKeyValueEntity(row.key, plan.toJSONString()))
            }
        }
        validateExecution()
        ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
            plan.getJSONObject("revisions").forEach { (rawOrderId, revision) ->
                val orderId = rawOrderId.toLong()
                val confirmedRevision = revision.toString().toInt()
                // Only orders that have a confirmed request in this plan are updated. They are
                // marked reported only if the local revision still equals the captured one; for
                // example, captured 4 with local 5 records the confirmation but skips the
                // reporting.
                if (hasConfirmedOrderRequest(requests, orderId)) {
                    OrderProcessStore.recordBackendConfirmation(database, orderId, confirmedRevision, token)
                    val currentOrder = database.orderInfoDao().getByIdForShop(orderId, token.shopId)
                    if (currentOrder?.revision == confirmedRevision) {
                        OrderReportStatusStore.markReported(database, orderId, token)
                        if (OrderVoidStore.deleteLocallyInCurrentTransaction(database, orderId, token)) {
                            deletedVoidIds += orderId
                        }
                    }
                }
            }
            // The receipt write and the queue-row deletion share one transaction, so a plan is
            // never both receipted and still queued.
            dao.insertOrReplace(CoreKeyValueEntity(completedKey(token.shopId, plan.getString("completionId")), plan.toJSONString()))
            dao.deleteByKey(row.key)
        }
        // Change listeners are notified after the commit, and they receive only the ids of voided
        // orders that were actually deleted.
        OrderSyncBridge.notifyOrdersChanged(database, token, deletedVoidIds)
        CoreLogger.i("OfflineBusiness", "offline request confirmed shopId=${token.shopId} key=${row.key}")
    }
}
