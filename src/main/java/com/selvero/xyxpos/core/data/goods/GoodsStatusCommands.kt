/*
 * Changes the enabled status of goods targets for the current shop and publishes the results.
 * change() captures a shop token and builds a command with a fresh command ID. It runs the command
 * locally through execute() when this device holds order-mutation authority, and otherwise sends
 * it through the submit hook. execute() commits each target separately, storing the new status, a
 * receipt row and a pending-publication row together. It then schedules resumePublications(),
 * which pages through pending rows and dispatches GOODS_CHANGED messages; persistIfPending() later
 * removes each pending row in the same transaction that persists its result. Almost every step
 * first calls requireMaster(), which checks the same token and local authority.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PreparedLocalMutation
import com.selvero.xyxpos.core.data.order.PreparedOrderRows
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import java.io.PrintWriter
import java.io.StringWriter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object GoodsStatusCommands {
    /**
     * Receipt keys take the form prefix + shopId + ":" + per-target command ID, for example
     * "goods_status_receipt:7:c1:SPECIFICATION:42". A stored receipt makes a replay of the same
     * target command a no-op.
     */
    private const val RECEIPT = "goods_status_receipt:"
    /**
     * Pending rows use the same suffix as receipts and stay stored until persistIfPending deletes
     * them. resumePublications never removes them, even when dispatch fails.
     */
    private const val PENDING = "goods_status_publication:"
    /**
     * Hook used when another device holds authority. If it is null, change and
     * refreshConfirmedTargets fail with MASTER_UNAVAILABLE.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null

    /**
     * The SupervisorJob keeps one failed recovery coroutine from cancelling the scope for later
     * requests.
     */
    private val publicationScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("GoodsStatusCommands"))
    /**
     * The first callback logs a failed recovery round, whose pending rows are kept. The second
     * callback logs a round that ended without finishing.
     */
    private val publicationRecovery = CoalescingRecoveryTask(publicationScope, { e ->
        CoreLogger.e(
            "GoodsStatus",
            "商品状态发布恢复失败，持久责任保留",
            e
        )
    }, {
        CoreLogger.w(
            "GoodsStatus",
            "商品状态发布本轮结束，待下次真实恢复继续"
        )
    })

    suspend fun change(
        items: Collection<GoodsStatusChangedItem>,
        trigger: String,
    ): GoodsStatusChangeResult = withContext(Dispatchers.IO) {
        // Every later check compares against this single token, so a shop switch during the call
        // makes it fail instead of writing to another shop.
        val token = ShopDataScope.captureToken()
        val request =
            com.alibaba.fastjson.JSONObject().apply {
                put("shopId", token.shopId)
                put("commandId", UUID.randomUUID().toString())
                put("trigger", trigger)
                // Duplicates are matched by (targetType, targetId), and the first entry wins. Two
                // entries for target 42 with enabled=true and enabled=false send only true.
                put("items", JSON.toJSON(items.distinctBy { it.targetType to it.targetId }))
            }
        val route = OrderSyncBridge.resolveOrderMutationAuthority(token)
        val body = when (route) {
            OrderMutationAuthorityMode.LOCAL_AUTHORITY ->
                execute(JSONObject(request.toJSONString()), token)

            OrderMutationAuthorityMode.REMOTE_AUTHORITY ->
                requireNotNull(submit) { "MASTER_UNAVAILABLE" }.invoke(
                    JSONObject(request.toJSONString()), token
                )

            else -> error("MASTER_UNAVAILABLE")
        }
        ShopDataScope.requireUnchanged(token)
        val payload = GoodsStatusChangedSyncPayload.decode(body.toString())
        // A response for a different shop is rejected before anything is applied locally.
        require(payload.shopId == token.shopId)
        // This is set only when the master returned a result but applying it to the local copy
        // threw.
        var likelyCommitted = false
        try {
            if (route == OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                // 主机确认后本机副本立即收敛；收敛失败只记录日志，不视为拒绝。
                GoodsStatusSyncManager.applyRemoteChanges(payload, token)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being counted as
            // a local apply failure.
            throw e
        } catch (e: Exception) {
            likelyCommitted = true
            CoreLogger.e("GoodsStatus", "主机已提交上下架，本机副本待恢复 body=$body", e)
        }
        // Each entry is the stack-trace text of one target that failed on the master.
        val failures = body.getJSONArray("failures")
        return@withContext GoodsStatusChangeResult(
            payload.items.mapTo(linkedSetOf()) { it.targetId },
            (0 until failures.length()).map { IllegalStateException(failures.getString(it)) },
            likelyCommitted,
        )
    }

    suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken,
    ): JSONObject = withContext(Dispatchers.IO) {
        val database = CoreDatabaseManager.getDatabase()
        requireMaster(token)
        require(input.getLong("shopId") == token.shopId)
        // Read requests from refreshConfirmedTargets skip all writes and only report the stored
        // state.
        if (input.optString("operation") == "READ") return@withContext current(input, token)
        val commandId = input.getString("commandId")
        require(commandId.isNotBlank())
        val payload = GoodsStatusChangedSyncPayload.decode(input.toString())
        val committed = mutableListOf<GoodsStatusChangedItem>()
        val failures = mutableListOf<String>()
        payload.items.forEach { item ->
            // 单个目标失败不能中断后续商品；每个目标使用独立命令 ID。
            try {
                requireMaster(token)
                // Each target gets its own ID, for example "c1:SPECIFICATION:42", so its receipt
                // and pending row are independent of the other targets.
                val targetCommandId =
                    "$commandId:${item.targetType.name}:${item.targetId}"
                val receiptKey = "$RECEIPT${token.shopId}:$targetCommandId"
                // The same body becomes both the receipt and the pending row. Its trigger field
                // holds targetCommandId, from which persistIfPending rebuilds the pending key.
                val body = JSON.toJSONString(
                    GoodsStatusChangedSyncPayload(
                        token.shopId,
                        targetCommandId,
                        System.currentTimeMillis(),
                        listOf(item),
                    ),
                )
                ConfirmedLocalMutation.runPrepared(database, token, true) { scopeToken, rows ->
                    require(scopeToken == token)
                    // Authority is checked again inside the mutation, because it can change
                    // between targets.
                    requireMaster(token)
                    val receipt = database.coreKeyValueDao().getByKey(receiptKey)
                    if (receipt != null) {
                        // Reusing a command ID with a different item for the same target fails
                        // with GOODS_STATUS_COMMAND_CONFLICT instead of overwriting.
                        require(GoodsStatusChangedSyncPayload.decode(receipt.value).items == listOf(item)) {
                            "GOODS_STATUS_COMMAND_CONFLICT"
                        }
                        // A replay writes nothing and emits no envelopes, but it still returns
                        // normally, so the target is counted as committed below.
                        return@runPrepared PreparedLocalMutation(
                            rows.build(), com.alibaba.fastjson.JSONArray(), Unit, false
                        )
                    }
                    // 提交前验证商品存在性和商铺归属。
                    val table = item.targetType.tableName
                    database.openHelper.readableDatabase.query(
                        "SELECT dept_id FROM `$table` WHERE id=?", arrayOf(item.targetId)
                    ).use { cursor ->
                        require(cursor.moveToFirst() && cursor.getLong(0) == token.shopId) {
                            "GOODS_STATUS_SHOP_MISMATCH"
                        }
                    }
                    rows.updateFields(table, mapOf("id" to item.targetId), mapOf("status" to item.enabled))
                    PreparedOrderRows.put(rows, CoreKeyValueEntity(receiptKey, body))
                    val pendingKey = "$PENDING${token.shopId}:$targetCommandId"
                    // 待发布责任与本地状态、回执同事务写入。
                    PreparedOrderRows.put(rows, CoreKeyValueEntity(pendingKey, body))
                    // The envelope list is outbox data passed with the prepared rows.
                    PreparedLocalMutation(rows.build(), com.alibaba.fastjson.JSONArray().also { envelopes ->
                        // Specification targets get no outbox envelope.
                        if (item.targetType == GoodsStatusTargetType.SPECIFICATION) return@also
                        envelopes += com.alibaba.fastjson.JSONObject().apply {
                            put("kind", "GOODS_STATUS")
                            put("shopId", token.shopId)
                            put("body", JSON.toJSON(item))
                        }
                    }, Unit, false)
                }
                // Reached only after runPrepared returns without throwing.
                committed += item
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 单个目标失败作为部分结果返回，不中断后续目标。
                CoreLogger.e("GoodsStatus", "上下架命令失败 request=$input item=$item", e)
                failures += StringWriter().also { writer -> e.printStackTrace(PrintWriter(writer)) }.toString()
            }
        }
        // The response reports the stored status read back after the writes, not the requested
        // values.
        val responseObject = captureCurrent(committed, token, commandId, failures)
        if (committed.isNotEmpty()) {
            try {
                // 刷新失败不影响已提交变更的结果。
                GoodsStatusSyncManager.refreshCommittedCache(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e("GoodsStatus", "上下架已提交，主机缓存待恢复 request=$input", e)
            }
        }
        if (committed.isNotEmpty()) {
            // Publication starts only if at least one target committed, and it reads the pending
            // rows persisted above.
            publicationRecovery.request(token) { resumePublications(token) }
        }
        JSONObject(JSON.toJSONString(responseObject)).put("failures", JSONArray(failures))
    }

    suspend fun resumePublications(
        token: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
    ) = withContext(Dispatchers.IO) {
        // With no current shop there is nothing to publish.
        val scope = token ?: return@withContext
        ShopDataScope.requireUnchanged(scope)
        if (OrderSyncBridge.resolveOrderMutationAuthority(scope) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return@withContext
        // 从持久化的待发布责任分页继续发布。
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        // The cursor starts empty and moves to the last key of each page, 64 rows at a time, until
        // a page comes back empty.
        var lastKey = ""
        while (true) {
            // Losing authority mid-loop throws and stops publication, and the remaining rows wait
            // for a later run.
            requireMaster(scope)
            val rows = dao.getByKeyPrefixPage("$PENDING${scope.shopId}:", lastKey, 64)
            if (rows.isEmpty()) break
            // A failed row is logged and left stored, and the rest of the page still proceeds.
            rows.forEach { row ->
                try {
                    publishPending(row, scope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e("GoodsStatus", "上下架结果发布失败 key=${row.key} body=${row.value}", e)
                }
            }
            lastKey = rows.last().key
        }
    }

    /**
     * The cache is refreshed before dispatch. The business key embeds the per-target command ID
     * carried in trigger, for example "goods_status_c1:SPECIFICATION:42".
     */
    private suspend fun publishPending(row: CoreKeyValueEntity, token: ShopDataScopeToken) {
        requireMaster(token)
        val payload = GoodsStatusChangedSyncPayload.decode(row.value)
        GoodsStatusSyncManager.refreshCommittedCache(token)
        OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.GOODS_CHANGED,
            row.value,
            businessKey = "goods_status_${payload.trigger}",
            expectedShopId = token.shopId,
            expectedShopToken = token,
        )
    }

    /** Reads the master's current state of the targets and applies it locally. */
    suspend fun refreshConfirmedTargets(
        items: Collection<GoodsStatusChangedItem>,
        token: ShopDataScopeToken,
    ) = withContext(Dispatchers.IO) {
        if (items.isEmpty()) return@withContext
        ShopDataScope.requireUnchanged(token)
        // Only a non-master device reads back targets from the master.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.REMOTE_AUTHORITY,
        ) { "MASTER_CHANGED" }
        // The READ operation makes execute answer from current() without changing anything.
        val request = JSONObject()
            .put("operation", "READ")
            .put("shopId", token.shopId)
            .put("items", JSONArray(JSON.toJSONString(items)))
        val body = requireNotNull(submit) { "MASTER_UNAVAILABLE" }.invoke(
            request,
            token,
        )
        ShopDataScope.requireUnchanged(token)
        val payload = GoodsStatusChangedSyncPayload.decode(body.toString())
        require(payload.shopId == token.shopId)
        // Applied before the failure check, so targets that were read are stored locally even if
        // others failed.
        GoodsStatusSyncManager.applyRemoteChanges(payload, token)
        val failures = body.getJSONArray("failures")
        // Any target the master could not read makes this call fail after the readable ones are
        // applied.
        SyncFailureIsolation.requireComplete((0 until failures.length()).map {
            IllegalStateException(failures.getString(it))
        })
    }

    /**
     * Reads the current status of the requested targets without changing them;
     * read failures are reported under `failures`.
     */
    private fun current(input: JSONObject, token: ShopDataScopeToken): JSONObject {
        val payload = GoodsStatusChangedSyncPayload.decode(input.toString())
        val failures = mutableListOf<String>()
        // "current" is used as the trigger of read snapshots.
        return JSONObject(
            JSON.toJSONString(captureCurrent(payload.items, token, "current", failures)),
        ).put("failures", JSONArray(failures))
    }

    /**
     * Reads the stored status of each distinct target in one transaction and
     * builds a versioned snapshot. Targets that cannot be read are left out,
     * logged, and their stack traces added to [failures].
     */
    private fun captureCurrent(
        items: List<GoodsStatusChangedItem>,
        token: ShopDataScopeToken,
        trigger: String,
        failures: MutableList<String>,
    ): GoodsStatusChangedSyncPayload {
        val database = CoreDatabaseManager.getDatabase()
        // The snapshot term is taken before the transaction and passed to next() to derive the
        // version.
        val snapshotTerm = GoodsStatusSnapshotVersions.requireTerm(token)
        return database.runInTransaction<GoodsStatusChangedSyncPayload> {
            requireMaster(token)
            val active = items.distinctBy { it.targetType to it.targetId }.mapNotNull { item ->
                try {
                    val table = item.targetType.tableName
                    // The query filters by shop, so a target owned by another shop counts as
                    // missing.
                    database.openHelper.readableDatabase.query(
                        "SELECT status FROM `$table` WHERE id=? AND dept_id=?",
                        arrayOf(item.targetId, token.shopId),
                    ).use { cursor ->
                        require(cursor.moveToFirst()) { "GOODS_STATUS_TARGET_MISSING" }
                        item.copy(enabled = cursor.getInt(0) != 0)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CoreLogger.e(
                        "GoodsStatus",
                        "商品当前状态读取失败 shopId=${token.shopId} trigger=$trigger item=$item",
                        e
                    )
                    // In the failure path this throws out of the whole transaction if authority
                    // was lost, rather than recording one more failure.
                    requireMaster(token)
                    failures += StringWriter().also { writer -> e.printStackTrace(PrintWriter(writer)) }.toString()
                    null
                }
            }
            val version = GoodsStatusSnapshotVersions.next(
                active, token, snapshotTerm,
            )
            // A final check makes sure no snapshot is returned from a device that stopped being
            // master during the reads.
            requireMaster(token)
            GoodsStatusChangedSyncPayload(
                token.shopId,
                trigger,
                System.currentTimeMillis(),
                active,
                version,
            )
        }
    }

    /**
     * Returns true only when persist ran. Returns false when the pending row is gone or different,
     * or when stored status no longer matches the body.
     */
    fun persistIfPending(
        db: CoreRoomDatabase,
        body: String,
        token: ShopDataScopeToken,
        persist: (CoreRoomDatabase) -> Unit,
    ): Boolean {
        requireMaster(token)
        val payload = GoodsStatusChangedSyncPayload.decode(body)
        require(payload.shopId == token.shopId)
        return ShopScopedDatabaseTransaction.run(db, token, { requireMaster(token) }) {
            val key = "$PENDING${token.shopId}:${payload.trigger}"
            val pending = db.coreKeyValueDao().getByKey(key)
            // The comparison is an exact string match, so a row rewritten with another body is
            // left untouched.
            if (pending?.value == body) {
                // Every target must still exist in this shop with an equal status. If target 42
                // was flipped back to disabled after an enable result was queued, the check fails.
                val currentMatches = payload.items.all { item ->
                    db.openHelper.readableDatabase.query(
                        "SELECT status FROM `${item.targetType.tableName}` WHERE id=? " +
                            "AND dept_id=?",
                        arrayOf(item.targetId, token.shopId),
                    ).use { cursor -> cursor.moveToFirst() && (cursor.getInt(0) != 0) == item.enabled }
                }
                // 当前状态与结果不一致时丢弃该待发布结果。
                if (!currentMatches) {
                    // The stale result is removed without persisting, so it is never published
                    // later.
                    db.coreKeyValueDao().deleteByKeyAndValue(key, body)
                    return@run false
                }
                persist(db)
                // 结果落地与待发布责任清理在同一事务内完成。
                db.coreKeyValueDao().deleteByKeyAndValue(key, body)
                true
            } else false
        }
    }

    /**
     * Confirms that the shop scope matches the token and that this device is still the local
     * authority, and throws MASTER_CHANGED otherwise.
     */
    private fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY,
        ) { "MASTER_CHANGED" }
    }
}
