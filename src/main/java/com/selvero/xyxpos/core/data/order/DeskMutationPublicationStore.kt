/*
 * Records per-desk publication markers as JSON key-value rows inside the caller's transaction,
 * then publishes them for a shop from a background worker. Each marker holds pending flags for up
 * to three parts: a backend desk-status report, a LAN table-status snapshot and command-result
 * facts. `publish` tries every pending part and keeps the results in memory. It then checks the
 * marker again in one transaction, deleting it if every part finished or writing back only the
 * unfinished flags. Nearly every step rechecks the coroutine, the shop binding, local order
 * authority and the snapshot authority, so losing any of them stops the work instead of
 * publishing. Callers first register markers with `recordInTransaction` inside an open
 * transaction, then call `request` to wake the worker.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.supervisorScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * 桌台变更发布单：在事务内登记 marker，后台逐项发布后清除。
 */
object DeskMutationPublicationStore {

    private const val TAG = "DeskPublication"
    /**
     * SupervisorJob keeps one failed child from cancelling other work in this scope, and uncaught
     * failures go to the shared handler under this tag.
     */
    private val publicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler(TAG)
    )
    /**
     * Both callbacks only log; markers stay stored, so their publishing duty carries over to a
     * later wake-up.
     */
    private val worker = MutationRecoveryWorker(
        scope = publicationScope,
        recover = ::recover,
        failed = { token, failure ->
            logSyncFailure(
                tag = TAG,
                context = "桌台发布单轮失败，保留原责任 token=$token",
                raw = null,
                failure = failure,
            )
        },
        exhausted = { token ->
            CoreLogger.w(TAG, "桌台发布达到单轮上限，等待下次有效唤醒 token=$token")
        },
    )

    /**
     * The trailing colon keeps shop 1's prefix "desk_mutation_publication:1:" from matching keys
     * of shop 12.
     */
    fun prefix(shopId: Long): String = "desk_mutation_publication:$shopId:"

    /** 在当前事务内为请求中的桌台项登记发布单。 */
    fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        requests: JSONArray,
    ) {
        // Markers must commit atomically with the desk change that caused them, so an open
        // transaction is required.
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        // Only DESK requests count. Each must carry body.desk from the token's shop with a
        // positive id, and any body.record must belong to the same shop and desk.
        requests.filterIsInstance<JSONObject>()
            .filter { it.getString("kind") == "DESK" }
            .map { request ->
                val desk = requireNotNull(request.getJSONObject("body")?.getJSONObject("desk"))
                require(desk.getLong("deptId") == token.shopId)
                val deskId = requireNotNull(desk.getLong("id")).also { require(it > 0L) }
                val recordId = request.getJSONObject("body")
                    .getJSONObject("record")
                    ?.let { record ->
                        require(record.getLong("deptId") == token.shopId && record.getLong("deskId") == deskId)
                        requireNotNull(record.getLong("id")).also { require(it > 0L) }
                    }
                // Missing reportBackend reads as false. distinct() drops exact duplicates. Triples
                // that differ only in reportBackend are both written, and the second merges with
                // the first through the existing marker.
                Triple(deskId, recordId, request.getBooleanValue("reportBackend"))
            }
            .distinct()
            .forEach { (deskId, recordId, reportBackend) ->
                recordInTransaction(database, token, deskId, recordId, reportBackend)
            }
    }

    /** recordId 为 null 时登记的发布单不发布事实。 */
    fun recordInTransaction(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long,
        recordId: Long?,
        reportBackend: Boolean = false,
        hasExplicitDeskStatus: Boolean = true,
    ) {
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        // recordId is optional, but when present it must be positive like deskId.
        require(deskId > 0L && (recordId == null || recordId > 0L))
        // The record must exist in this shop and belong to this desk, or require throws and the
        // transaction fails.
        if (recordId != null) {
            val record = requireNotNull(
                database.deskRecordDao().getById(recordId = recordId, deptId = token.shopId)
            )
            require(record.deskId == deskId)
        }
        // A marker that claims explicit desk status needs the desk row to exist now.
        if (hasExplicitDeskStatus) {
            requireNotNull(database.deskInfoDao().getById(deskId = deskId, deptId = token.shopId))
        }
        // Example: shop 7, desk 12, no record gives "desk_mutation_publication:7:12:0"; record 30
        // gives "...:7:12:30".
        val key = markerKey(shopId = token.shopId, deskId = deskId, recordId = recordId)
        val existingValue = database.coreKeyValueDao().getByKey(key)?.value
        // 后续请求继承 marker 中已登记的后台责任，直到发布成功并清除 marker。
        val effectiveReportBackend = mergeDeskBackendReport(reportBackend, existingValue) { raw, failure ->
            logSyncFailure(
                tag = TAG,
                context = "桌态辅助标记损坏，重报当前事实 key=$key token=$token",
                raw = raw,
                failure = failure,
            )
        }
        // True only when the existing marker still has its LAN part pending with explicit status.
        // The overwrite then keeps explicit status, so a later call with
        // hasExplicitDeskStatus=false does not drop it.
        val alreadyPublished = if (existingValue == null) {
            false
        } else {
            try {
                val current = requireNotNull(JSON.parseObject(existingValue))
                current.getBooleanValue("publishLan") &&
                    current.getBooleanValue("hasExplicitDeskStatus")
            } catch (e: Exception) {
                logSyncFailure(
                    tag = TAG,
                    context = "桌态发布标记损坏，保留新事实 key=$key token=$token",
                    raw = existingValue,
                    failure = e,
                )
                // A corrupt marker contributes nothing here; the new value below replaces it.
                false
            }
        }
        // Every write sets publishLan true and a fresh random version. That makes an in-flight
        // publish see a changed value and keep this marker. A null recordId is stored as 0,
        // matching the key.
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key,
                JSONObject()
                    .fluentPut("shopId", token.shopId)
                    .fluentPut("deskId", deskId)
                    .fluentPut("recordId", recordId ?: 0L)
                    .fluentPut("reportBackend", effectiveReportBackend)
                    .fluentPut("publishLan", true)
                    .fluentPut("publishFacts", recordId != null)
                    .fluentPut("hasExplicitDeskStatus", hasExplicitDeskStatus || alreadyPublished)
                    .fluentPut("version", UUID.randomUUID().toString())
                    .toJSONString(),
            )
        )
    }

    private fun markerKey(shopId: Long, deskId: Long, recordId: Long?): String =
        "${prefix(shopId)}$deskId:${recordId ?: 0L}"

    /**
     * Wake-up failures are logged and swallowed so the calling flow continues; cancellation still
     * propagates.
     */
    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        try {
            worker.request(database, token)
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            logSyncFailure(
                tag = TAG,
                context = "桌态发布唤醒失败，保留原责任 token=$token",
                raw = null,
                failure = failure,
            )
        }
    }

    /**
     * Returns true only if every marker visited this round finished. Any validation failure throws
     * and ends the round.
     */
    internal suspend fun recover(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit,
    ): Boolean = supervisorScope {
        var afterKey = ""
        var allDone = true
        while (true) {
            // Cancellation, execution source and shop binding are checked before each marker, so a
            // stale round stops before touching the next one.
            coroutineContext.ensureActive()
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            // Markers are walked in key order after the last one visited, so each marker is
            // fetched at most once per round.
            val marker = database.coreKeyValueDao().getByKeyPrefixPage(
                keyPrefix = prefix(shopId = token.shopId),
                afterKey = afterKey,
                limit = 1,
            ).firstOrNull() ?: break
            // The cursor advances before publishing, so a marker that throws is not fetched again
            // in the same round.
            afterKey = marker.key
            // A marker that stays unfinished makes the round end with false, while later markers
            // are still published in this round.
            val done = try {
                publish(database, token, marker, validateExecution)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                // Validation is rerun before logging. If the failure came from lost authority or a
                // changed shop, the round aborts by throwing instead of moving on.
                validateExecution()
                ShopDataScope.requirePublishedBinding(token)
                logSyncFailure(
                    tag = TAG,
                    context = "桌台发布单项失败，保留原责任 token=$token key=${marker.key}",
                    raw = marker.value,
                    failure = failure,
                )
                false
            }
            if (!done) allDone = false
        }
        allDone
    }

    /** 校验本轮发布仍在当前协程、来源、店铺与桌态发布权之内。 */
    internal fun publishValidate(
        execution: CoroutineContext,
        validateExecution: () -> Unit,
        token: ShopDataScopeToken,
        authority: TableStatusSnapshotAuthority,
    ) {
        // Any mismatch throws. ensureActive raises cancellation; the checks raise
        // IllegalStateException.
        execution.ensureActive()
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        // Only the leader named in the captured authority, which must be this device, may publish.
        check(authority.leaderSn == OrderSyncBridge.currentLocalSn())
        // If the resolved authority changed after publish captured it, the remaining steps stop.
        check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == authority)
    }

    // 单个分项失败只记录日志并返回 false，取消照常抛出。
    internal suspend fun publishAttempt(
        token: ShopDataScopeToken,
        marker: CoreKeyValueEntity,
        execution: CoroutineContext,
        validateExecution: () -> Unit,
        authority: TableStatusSnapshotAuthority,
        step: String,
        action: suspend () -> Boolean,
    ): Boolean {
        try {
            // Checked before and after the action, so a part that finished after authority was
            // lost throws instead of reporting success.
            publishValidate(execution, validateExecution, token, authority)
            val done = action()
            publishValidate(execution, validateExecution, token, authority)
            return done
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // A failure is only logged as false if validation still holds; otherwise the
            // validation error escapes to recover, which aborts the round.
            publishValidate(execution, validateExecution, token, authority)
            logSyncFailure(
                tag = TAG,
                context = "桌台发布分项失败 step=$step token=$token key=${marker.key}",
                raw = marker.value,
                failure = failure,
            )
            return false
        }
    }

    internal suspend fun publish(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        marker: CoreKeyValueEntity,
        validateExecution: () -> Unit,
    ): Boolean {
        fun validatePublish(execution: CoroutineContext, authority: TableStatusSnapshotAuthority) =
            publishValidate(execution, validateExecution, token, authority)

        // 单个分项失败只记录日志并返回 false，取消照常抛出。
        suspend fun attemptPublish(
            execution: CoroutineContext,
            authority: TableStatusSnapshotAuthority,
            step: String,
            action: suspend () -> Boolean,
        ): Boolean = publishAttempt(token, marker, execution, validateExecution, authority, step, action)

        val execution = currentCoroutineContext()
        // Resolved once per marker; every later validation compares against this same value.
        val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        validatePublish(execution, authority)
        val value = requireNotNull(JSON.parseObject(marker.value))
        val deskId = value.getLongValue("deskId")
        // A missing or negative recordId is rejected, and 0 becomes null, reversing how
        // recordInTransaction stores it.
        val recordId = requireNotNull(value.getLong("recordId"))
            .also { require(it >= 0L) }
            .takeIf { it > 0L }
        require(deskId > 0L)
        // The stored key must equal the one rebuilt from the value, so a marker under a wrong key
        // or shop is refused.
        require(value.getLong("shopId") == token.shopId && marker.key == markerKey(token.shopId, deskId, recordId))
        val version = requireNotNull(value.getString("version")).also { require(it.isNotBlank()) }
        val pendingBackend = requireNotNull(value.getBoolean("reportBackend"))
        val pendingLan = requireNotNull(value.getBoolean("publishLan"))
        // Markers without a publishFacts field fall back to needing facts when LAN is pending and
        // a record exists.
        val pendingFacts = value.getBoolean("publishFacts") ?: (pendingLan && recordId != null)
        val hasExplicitDeskStatus = requireNotNull(value.getBoolean("hasExplicitDeskStatus"))
        // 各分项结果只保留在内存中；最后在一个事务里核对 marker，
        // 全部完成则删除 marker，否则写回未完成的分项。
        val published = supervisorScope {
            // publishBackend returns nothing. Success is reported as true, and a thrown failure
            // becomes false in publishAttempt.
            val backendDone = if (!pendingBackend) true else attemptPublish(
                execution = execution,
                authority = authority,
                step = "backend",
            ) {
                publishBackend(
                    database = database,
                    token = token,
                    deskId = deskId,
                    recordId = recordId,
                    validate = { validatePublish(execution, authority) },
                )
                true
            }
            val lanDone = if (!pendingLan) true else attemptPublish(
                execution = execution,
                authority = authority,
                step = "lan",
            ) {
                publishLan(
                    database = database,
                    token = token,
                    marker = marker,
                    deskId = deskId,
                    recordId = recordId,
                    version = version,
                    hasExplicitDeskStatus = hasExplicitDeskStatus,
                    authority = authority,
                    validate = { validatePublish(execution, authority) },
                    factsOnly = false,
                )
            }
            // Facts are sent only after backend and LAN both finished in this round. Example: if
            // backend fails, facts stay false and the marker is written back with
            // reportBackend=true, publishLan=false, publishFacts=true.
            val factsDone = when {
                recordId == null -> true
                !pendingFacts -> true
                backendDone && lanDone -> attemptPublish(
                    execution = execution,
                    authority = authority,
                    step = "facts",
                ) {
                    publishLan(
                        database = database,
                        token = token,
                        marker = marker,
                        deskId = deskId,
                        recordId = recordId,
                        version = version,
                        hasExplicitDeskStatus = false,
                        authority = authority,
                        validate = { validatePublish(execution, authority) },
                        factsOnly = true,
                    )
                }
                else -> false
            }
            Triple(backendDone, lanDone, factsDone)
        }
        val (backendDone, lanDone, factsDone) = published
        validatePublish(execution, authority)
        // The final check runs under shop-scoped validation, so a lost authority aborts before any
        // marker change.
        return ShopScopedDatabaseTransaction.run(
            database,
            token,
            { validatePublish(execution, authority) },
        ) {
            val dao = database.coreKeyValueDao()
            val current = dao.getByKey(marker.key)
            // A differing value means a newer registration replaced this marker. Returning false
            // leaves that marker to a later round with its merged flags.
            if (current?.value != marker.value) return@run false
            if (backendDone && lanDone && factsDone) {
                // The delete matches key and value, so only the exact marker read here is removed.
                dao.deleteByKeyAndValue(marker.key, marker.value) > 0
            } else {
                // Finished parts are cleared by inverting their results. The version is kept, so
                // retries reuse the same business key.
                dao.insertOrReplace(
                    marker.copy(
                        value = value.apply {
                            put("reportBackend", !backendDone)
                            put("publishLan", !lanDone)
                            put("publishFacts", !factsDone)
                        }.toJSONString(),
                    )
                )
                false
            }
        }
    }

    internal fun publishBackend(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long,
        recordId: Long?,
        validate: () -> Unit,
    ) {
        // If the desk no longer exists, nothing is queued, and the caller counts the backend part
        // as done.
        val desk = database.deskInfoDao().getById(deskId = deskId, deptId = token.shopId)
            ?: return
        val activeRecord = database.deskRecordDao()
            .getActiveByDeskId(deskId = deskId, deptId = token.shopId)
        // The desk's active record is preferred; the marker's own record is the fallback.
        val record = activeRecord ?: recordId?.let {
            database.deskRecordDao().getById(it, token.shopId)
        }
        // 桌台已空闲时，记录按空闲状态上报。
        val currentRecord = if (desk.useStatus == DeskStatusEnum.EMPTY.remoteValue) {
            record?.copy(deskFlowStatus = "EMPTY", isDeleted = false)
        } else {
            record
        }
        validate()
        // A false enqueue result throws here, which publishAttempt turns into an unfinished
        // backend part.
        check(
            DeskStatusReportQueue.enqueue(
                deskInfo = desk,
                useStatus = DeskStatusEnum.fromValue(desk.useStatus),
                deskRecord = currentRecord,
                expectedShopToken = token,
            )
        ) { "桌态后台队列尚未交接 token=$token desk=$desk record=$currentRecord" }
        validate()
    }

    internal suspend fun publishLan(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        marker: CoreKeyValueEntity,
        deskId: Long,
        recordId: Long?,
        version: String,
        hasExplicitDeskStatus: Boolean,
        authority: TableStatusSnapshotAuthority,
        validate: () -> Unit,
        factsOnly: Boolean,
    ): Boolean {
        // Only the facts pass exports command results, and it requires a record.
        val commandFactsJson = if (factsOnly) {
            DeskCommandResultFacts.export(
                db = database,
                recordId = requireNotNull(recordId),
                token = token,
                validateExecution = validate,
            )
        } else {
            null
        }
        // An export with no processes and no receipts sends no message.
        if (
            commandFactsJson != null &&
            commandFactsJson.getJSONArray("processes").isEmpty() &&
            commandFactsJson.getJSONArray("receipts").isEmpty()
        ) {
            // 没有可发布的事实时视为完成。
            return true
        }
        // A null capture counts as unfinished, leaving the part pending for a later round.
        val snapshotJson = TableStatusSnapshotVersions.capture(
            database = database,
            token = token,
            authority = authority,
            validateExecution = validate,
        ) { sequence ->
            publishStep(
                validate, database, marker, commandFactsJson, authority, recordId, deskId, token,
                hasExplicitDeskStatus, sequence
            )
        } ?: return false
        validate()
        // Example: shop 7, desk 12, version v gives "desk_mutation_7_12_v", or
        // "desk_mutation_7_12_v_facts" for the facts pass. The two passes never share a key.
        val businessKey =
            "desk_mutation_${token.shopId}_${deskId}_$version${if (factsOnly) "_facts" else ""}"
        val result = OrderSyncBridge.dispatchBusinessMessage(
            type = BusinessMessageType.TABLE_STATUS_CHANGED,
            body = snapshotJson,
            tableId = deskId,
            businessKey = businessKey,
            expectedShopId = token.shopId,
            expectedShopToken = token,
            database = database,
            validateExecution = validate,
        )
        validate()
        // 核对 outbox 中的原始行确实是本次发布的事件类型、业务键和快照正文。
        val ledger = SyncEventLedger.outgoing(
            database = database,
            expectedShopToken = token,
            eventId = result.messageId,
            shopId = token.shopId,
        )
        val storedPayload = ledger?.let { JSON.parseObject(it.payloadJson) }
        check(
            ledger != null &&
                ledger.eventType == "TABLE_STATUS_CHANGED" &&
                ledger.sourceSn == authority.leaderSn &&
                ledger.aggregateId == deskId.toString() &&
                ledger.state != "NEEDS_REVIEW" &&
                storedPayload?.getString("businessKey") == businessKey &&
                storedPayload?.getString("body") == snapshotJson
        ) {
            "桌台发布未交接到原Outbox token=$token marker=$marker result=$result receipt=$ledger body=$snapshotJson"
        }
        return true
    }

    /**
     * 在桌态快照序号内组装一次发布正文；marker 已被替换时返回 null，不发布。
     */
    internal fun publishStep(
        validate: () -> Unit,
        database: CoreRoomDatabase,
        marker: CoreKeyValueEntity,
        commandFactsJson: JSONObject?,
        authority: TableStatusSnapshotAuthority,
        recordId: Long?,
        deskId: Long,
        token: ShopDataScopeToken,
        hasExplicitDeskStatus: Boolean,
        sequence: Long,
    ): String? {
        // 序列化前再核对 marker，已被替换则不发布。
        validate()
        // This runs inside the snapshot sequence, so a marker replaced just before serialisation
        // is caught.
        if (database.coreKeyValueDao().getByKey(marker.key)?.value != marker.value) {
            return null
        }
        // The facts payload carries no records or desk status, only the exported facts on an empty
        // snapshot.
        if (commandFactsJson != null) {
            return TableStatusSnapshotPayloadFactory.create(
                records = emptyList(),
                terminalUnorderedRecords = emptyList(),
                exactUseStatusByDeskId = emptyMap(),
                authority = authority,
                snapshotCreatedAtMillis = System.currentTimeMillis(),
                snapshotSequence = sequence,
            ).fluentPut("deskCommandFacts", commandFactsJson).toJSONString()
        }
        // The marker's record must still exist. It goes first, followed by the desk's active
        // records, with duplicate ids kept once.
        val watermarkRecord = recordId?.let { database.deskRecordDao().getById(it, token.shopId) }
        if (recordId != null) requireNotNull(watermarkRecord)
        val records = (listOfNotNull(watermarkRecord) + database.deskRecordDao()
            .getActiveRecordsByDeskId(deskId = deskId, deptId = token.shopId))
            .distinctBy { it.id }
        // The exact use status is included only for explicit markers, and then the desk row must
        // exist.
        val deskStatus = if (hasExplicitDeskStatus) {
            val desk = requireNotNull(
                database.deskInfoDao().getById(deskId = deskId, deptId = token.shopId)
            )
            mapOf(deskId to DeskStatusEnum.fromValue(desk.useStatus))
        } else {
            emptyMap()
        }
        validate()
        return TableStatusSnapshotPayloadFactory.create(
            records = records,
            terminalUnorderedRecords = emptyList(),
            exactUseStatusByDeskId = deskStatus,
            authority = authority,
            snapshotCreatedAtMillis = System.currentTimeMillis(),
            snapshotSequence = sequence,
        ).toJSONString()
    }
}
