/*
 * Applies one shop's desk snapshot to the local Room database and records what happened. The
 * snapshot holds desk models, areas, desks and the open-desk records embedded in them. apply
 * upserts models and areas first, then groups desk rows by id and writes each desk with its
 * records. It then deletes local desks absent from the snapshot, followed by stale areas and
 * models. Every unit runs through step, so a failure is recorded rather than thrown. Any failed
 * row marks its array incomplete, which skips that array's stale-row cleanup. rowCount and
 * failures accumulate on the instance across calls.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.ConfirmedLocalMutation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class DeskSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken
) {
    /**
     * Sum of the counts returned by each commit's write block. It is added only after the
     * transaction call returns, so a block that throws contributes nothing.
     */
    var rowCount = 0
        private set

    /**
     * Every exception caught by step, including those from nested cleanup steps. An inner delete
     * failure is listed here while the outer cleanup step continues and still succeeds.
     */
    val failures = mutableListOf<Exception>()

    // Runs one unit of work; failures are recorded and logged instead of propagated.
    fun step(
        context: String,
        action: () -> Unit
    ): Boolean {
        try {
            // The scope check runs before and after the action. A scope change during the action
            // is therefore caught as well as one that happened earlier.
            ShopDataScope.requireUnchanged(token)
            action()
            ShopDataScope.requireUnchanged(token)
            return true
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so it is never recorded as a row failure.
            throw e
        } catch (e: Exception) {
            failures += e
            CoreLogger.e("DeskInfoUtil", "餐桌快照失败 shopId=${token.shopId} $context", e)
            // This check sits outside the try. If it throws, the exception leaves step instead of
            // becoming one more recorded failure.
            ShopDataScope.requireUnchanged(token)
            return false
        }
    }

    /**
     * A missing field returns present=false, so that table is never cleaned up. A non-array value
     * fails the step and yields no values with complete=false. That also blocks cleanup, while an
     * empty array with present=true would delete every local row.
     */
    private fun JSONObject.readRows(field: String): Rows {
        if (!containsKey(field)) {
            return Rows(emptyList(), present = false)
        }
        var values = emptyList<Any?>()
        val readSucceeded = step("field=$field raw=${JSON.toJSONString(get(field))}") {
            values = (get(field) as? JSONArray
                ?: error("餐桌快照字段不是数组 field=$field")).toList()
        }
        return Rows(values, present = true, complete = readSucceeded)
    }

    /**
     * Accepts numeric or string ids through toString. A non-object, a missing id or a non-numeric
     * id gives null.
     */
    private fun Any?.rawId(): Long? =
        (this as? JSONObject)
            ?.get("id")
            ?.toString()
            ?.toLongOrNull()

    private fun Any?.requireRow(): JSONObject {
        val row = this as? JSONObject ?: error("餐桌快照行不是对象")
        // A missing id counts as 0 and fails. resolveIncomingShopId is called only for its checks,
        // and its result is discarded.
        require((row.rawId() ?: 0L) > 0L) { "餐桌快照主键不是有效正整数" }
        ShopDataScope.resolveIncomingShopId(row.get("deptId")?.toString()?.toLongOrNull())
        return row
    }

    private fun checkOwner(
        table: String,
        id: Long
    ) {
        // The table name is interpolated into the SQL, so only these four names are accepted.
        require(table in setOf("desk_model", "desk_area", "desk_info", "desk_record"))
        database.openHelper.readableDatabase
            .query("SELECT deptId FROM `$table` WHERE id = ?", arrayOf<Any>(id))
            .use { cursor ->
                if (cursor.moveToFirst() && (cursor.isNull(0) || cursor.getLong(0) != token.shopId)) {
                    throw IllegalArgumentException("餐桌快照主键属于其它店铺 table=$table id=$id")
                }
            }
    }

    private fun hasDeskReference(
        column: String,
        id: Long
    ): Boolean {
        // The column name is interpolated into the SQL, so only these two columns are accepted.
        // The result is true if any desk of this shop points at id.
        require(column == "modelId" || column == "areaId")
        return database.openHelper.readableDatabase
            .query(
                "SELECT 1 FROM desk_info WHERE deptId = ? AND `$column` = ? LIMIT 1",
                arrayOf<Any>(token.shopId, id)
            )
            .use { it.moveToFirst() }
    }

    private fun commit(
        protectRuntime: Boolean = false,
        write: () -> Int
    ) {
        var changed = 0
        // The origin check is a no-op here. With protectRuntime, write runs inside
        // ConfirmedLocalMutation.withPendingRowsProtected, and its return value becomes the change
        // count.
        ShopScopedDatabaseTransaction.run(
            database = database,
            token = token,
            validateOrigin = {},
            block = {
                changed = if (protectRuntime) {
                    ConfirmedLocalMutation.withPendingRowsProtected(database, token, write)
                } else {
                    write()
                }
            }
        )
        rowCount += changed
    }

    private fun <T> applyMetadata(
        rows: Rows,
        table: String,
        parse: Any?.() -> T?,
        id: T.() -> Long?,
        current: (Long) -> T?,
        all: () -> List<T>,
        insert: (T) -> Unit,
        delete: (T) -> Unit,
        hasReference: (Long) -> Boolean
    ): () -> Unit {
        // Counting ids before writing anything lets every copy of a duplicated id fail. For ids
        // [5,5,7] the counts are {5:2, 7:1}: both rows with id 5 fail, 7 is written, and the table
        // becomes incomplete. The map's keys double as the set of snapshot ids at cleanup.
        val rawIds = rows.values.mapNotNull { it.rawId() }
        val duplicateIds = rawIds.groupingBy { it }.eachCount()
        rows.values.forEach { raw ->
            val succeeded = step("table=$table raw=${JSON.toJSONString(raw)}") {
                val row = raw.requireRow()
                val rawId = requireNotNull(row.rawId())
                require(duplicateIds[rawId] == 1) {
                    "餐桌资料主键重复 table=$table id=$rawId"
                }
                val snapshot = requireNotNull(row.parse())
                // The parsed entity must keep the raw id, so the duplicate and owner checks apply
                // to the row actually written.
                require(snapshot.id() == rawId)
                commit {
                    checkOwner(table, rawId)
                    // A row equal to the stored one is skipped and adds 0 to rowCount.
                    if (current(rawId) == snapshot) {
                        return@commit 0
                    }
                    insert(snapshot)
                    1
                }
            }
            if (!succeeded) rows.complete = false
        }
        // Cleanup is returned rather than run, so apply can delete metadata only after desks have
        // been rewritten.
        return {
            if (rows.present && rows.complete) {
                step("cleanup table=$table") {
                    // Stale rows are local rows whose id is not among the snapshot ids; duplicated
                    // ids count as present and are kept. Each delete is its own step and
                    // transaction, so one still-referenced row does not stop the others.
                    all().filter { it.id() !in duplicateIds }.forEach { stale ->
                        step("delete table=$table row=${JSON.toJSONString(stale)}") {
                            commit {
                                // The reference check runs inside the delete transaction, against
                                // desks as they stand after the desk phase.
                                require(!hasReference(requireNotNull(stale.id()))) {
                                    "餐桌仍引用待删除资料 table=$table id=${stale.id()}"
                                }
                                delete(stale)
                                1
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * complete is mutable because per-row failures during apply flip it to false after reading.
     */
    private class Rows(
        val values: List<Any?>,
        val present: Boolean,
        var complete: Boolean = true
    )

    fun apply(
        body: JSONObject,
        runtimeBaseline: DeskRuntimeRecoveryBaseline?
    ) {
        /**
         * A baseline must come from the same token and the very same database instance.
         */
        require(runtimeBaseline == null || runtimeBaseline.token == token && runtimeBaseline.database === database)
        val recoverRuntime = runtimeBaseline != null
        val models = body.readRows("deskModels")
        val areas = body.readRows("deskAreas")
        val resources = body.readRows("deskInfos")
        /**
         * Models and areas are written before desks so the existence checks on a desk's modelId
         * and areaId see the snapshot's metadata.
         */
        val modelCleanup = applyMetadata(
            rows = models,
            table = "desk_model",
            parse = DeskPayloadParser::parseDeskModel,
            id = DeskModelEntity::id,
            current = { database.deskModelDao().getById(it, token.shopId) },
            all = { database.deskModelDao().getAll(token.shopId) },
            insert = database.deskModelDao()::insert,
            delete = database.deskModelDao()::delete,
            hasReference = { hasDeskReference("modelId", it) }
        )
        val areaCleanup = applyMetadata(
            rows = areas,
            table = "desk_area",
            parse = DeskPayloadParser::parseDeskArea,
            id = DeskAreaEntity::id,
            current = { database.deskAreaDao().getById(it, token.shopId) },
            all = { database.deskAreaDao().getAll(token.shopId) },
            insert = database.deskAreaDao()::insert,
            delete = database.deskAreaDao()::delete,
            hasReference = { hasDeskReference("areaId", it) }
        )

        /**
         * Collecting every row per id in snapshot order lets a duplicated desk id fail as a whole.
         */
        val groups = linkedMapOf<Long, DeskGroup>()
        resources.values.forEach { raw ->
            val succeeded = step("group desk raw=${JSON.toJSONString(raw)}") {
                val id = raw.rawId()
                check(id != null && id > 0L) { "餐桌快照缺少有效主键" }
                val group = groups.getOrPut(id) { DeskGroup() }
                group.desks += raw
                // Records are gathered only when recovering runtime and the desk's useStatus is
                // not EMPTY in any case.
                if (recoverRuntime && !(raw as JSONObject).getString("useStatus").equals(
                        "EMPTY",
                        ignoreCase = true
                    )
                ) {
                    raw["deskRecord"]?.let(group.records::add)
                }
            }
            if (!succeeded) resources.complete = false
        }
        /**
         * Maps each record id to the desks that carry it. If record 9 appears under desks 1 and 2,
         * the owner set is {1,2}, singleOrNull is null, and both desks fail.
         */
        val recordOwner = linkedMapOf<Long, MutableSet<Long>>()
        groups.forEach { (deskId, group) ->
            group.records.forEach { record ->
                record.rawId()?.let { recordId ->
                    recordOwner.getOrPut(recordId) { linkedSetOf() } += deskId
                }
            }
        }

        groups.forEach { (deskId, group) ->
            val succeeded = step(
                "deskId=$deskId desks=${JSON.toJSONString(group.desks)} " +
                    "records=${JSON.toJSONString(group.records)}"
            ) {
                require(group.desks.size <= 1) { "餐桌主键重复 deskId=$deskId" }
                val rawDesk = group.desks.singleOrNull()?.requireRow()
                val incoming = rawDesk?.let {
                    requireNotNull(
                        DeskPayloadParser.parseDeskInfo(
                            value = it
                        )
                    )
                }
                // A present areaId or modelId must parse to a positive number before the
                // transaction starts.
                rawDesk?.requireValidReferences(deskId)
                commit(protectRuntime = true) {
                    checkOwner("desk_info", deskId)
                    // Only a desk the baseline reports as current takes the snapshot's status and
                    // records. Otherwise the records are ignored and the local status is kept.
                    val isAuthoritative =
                        runtimeBaseline?.isCurrent(database, deskId) == true
                    val rawRecords = if (isAuthoritative) group.records else emptyList()
                    val records = rawRecords
                        .map { raw ->
                            val row = raw.requireRow()
                            val recordId = requireNotNull(row.rawId())
                            require(recordOwner[recordId]?.singleOrNull() == deskId) {
                                "开桌记录跨桌重复 id=$recordId"
                            }
                            // A record with no deskId is accepted and gets this desk's id. A
                            // differing deskId fails.
                            if (row["deskId"] != null) {
                                require(row["deskId"]?.toString()?.toLongOrNull() == deskId) {
                                    "开桌记录父桌冲突 recordId=$recordId deskId=$deskId"
                                }
                            }
                            val parsed = requireNotNull(DeskPayloadParser.parseDeskRecordEntity(row))
                            parsed.copy(deskId = deskId)
                        }
                        .groupBy { it.id }
                        .map { (recordId, duplicates) ->
                            require(duplicates.distinct().size == 1) {
                                "开桌记录重复且内容冲突 id=$recordId"
                            }
                            duplicates.first()
                        }
                    val local = database.deskInfoDao().getById(deskId, token.shopId)
                    requireNotNull(incoming)
                    // When authoritative, the incoming status is normalized through
                    // DeskStatusEnum. Otherwise a new desk starts as EMPTY and an existing one
                    // keeps its local status.
                    val nextDesk = incoming.copy(
                        useStatus = if (isAuthoritative) {
                            DeskStatusEnum.fromValue(incoming.useStatus).remoteValue
                        } else {
                            local?.useStatus ?: DeskStatusEnum.EMPTY.remoteValue
                        }
                    )
                    require(nextDesk.modelId == null ||
                        database.deskModelDao().getById(nextDesk.modelId!!, token.shopId) != null) {
                        "餐桌引用的桌型不存在 deskId=$deskId modelId=${nextDesk.modelId}"
                    }
                    require(nextDesk.areaId == null ||
                        database.deskAreaDao().getById(nextDesk.areaId!!, token.shopId) != null) {
                        "餐桌引用的区域不存在 deskId=$deskId areaId=${nextDesk.areaId}"
                    }
                    var changed = 0
                    // Writes only when the desk differs, so unchanged desks add nothing to the
                    // count.
                    if (nextDesk != local) {
                        database.deskInfoDao().insert(nextDesk)
                        changed++
                    }
                    records.forEach { record ->
                        val recordId = requireNotNull(record.id)
                        checkOwner("desk_record", recordId)
                        val localRecord = database.deskRecordDao().getById(recordId, token.shopId)
                        // A record already stored under another desk cannot be reassigned by
                        // recovery.
                        require(localRecord == null || localRecord.deskId == deskId) {
                            "恢复不能移动已存在的开桌记录 id=$recordId"
                        }
                        // The record's lifecycle is derived from the final desk status, not from
                        // the raw snapshot value.
                        val status = DeskStatusEnum.fromValue(nextDesk.useStatus).lifecycleStatus
                        val authoritativeRecord = DeskRecordOrderBindingPolicy.normalizeIncoming(
                            incoming = record,
                            existing = localRecord
                        )
                        val next = DeskPayloadParser.normalizeRecoveryRecord(
                            record = authoritativeRecord,
                            currentDeskLifecycleStatus = status
                        )
                        if (next != localRecord) {
                            database.deskRecordDao().insert(next)
                            // Re-reading after the insert detects a write that did not land as
                            // given, and the step then fails.
                            check(database.deskRecordDao().getById(recordId, token.shopId) == next) {
                                "已删除的开桌记录不能从后台恢复 id=$recordId"
                            }
                            changed++
                        }
                    }
                    if (isAuthoritative) {
                        // An authoritative EMPTY desk deactivates its records, and the deactivated
                        // count is added.
                        if (nextDesk.useStatus == DeskStatusEnum.EMPTY.remoteValue) {
                            return@commit changed + database.deskRecordDao()
                                .deactivateForAuthoritativeEmpty(
                                    deskIds = listOf(deskId),
                                    shopId = token.shopId
                                )
                        }
                        // Pruning happens only when the snapshot supplied records. For 650 stale
                        // active ids, deactivateRuntimeRecords runs three times, with 300, 300 and
                        // 50 ids.
                        if (records.isNotEmpty()) {
                            val keep = records.mapNotNull { it.id }.toHashSet()
                            // Active records missing from the snapshot are deactivated in batches of 300 ids.
                            database.deskRecordDao()
                                .getActiveRecordsByDeskId(deskId, token.shopId)
                                .mapNotNull { it.id }
                                .filterNot(keep::contains)
                                .chunked(300)
                                .forEach { stale ->
                                    changed += database.deskRecordDao()
                                        .deactivateRuntimeRecords(stale, token.shopId)
                                }
                        }
                    }
                    changed
                }
            }
            // A failed desk marks desks incomplete, which skips desk cleanup below.
            if (!succeeded && group.desks.isNotEmpty()) resources.complete = false
        }
        if (resources.present && resources.complete) {
            step("cleanup desk_info") {
                // Ids come from every raw row. Cleanup runs only when all rows succeeded, so
                // failed ids never matter here.
                val incoming = resources.values.mapNotNull { it.rawId() }.toSet()
                database.deskInfoDao().getAll(token.shopId)
                    .filterNot { it.id in incoming }
                    .forEach { stale ->
                        step("delete desk row=${JSON.toJSONString(stale)}") {
                            commit(protectRuntime = true) {
                                // With a baseline, a desk that is not current is left in place and
                                // adds 0.
                                if (runtimeBaseline != null &&
                                    !runtimeBaseline.isCurrent(database, stale.id)
                                ) return@commit 0
                                // A desk with active records is not deleted; the failure is
                                // recorded and the other deletions continue.
                                require(database.deskRecordDao()
                                    .getActiveRecordsByDeskId(stale.id, token.shopId).isEmpty()) {
                                    "仍营业的餐桌不能删除 deskId=${stale.id}"
                                }
                                database.deskInfoDao().delete(stale)
                                1
                            }
                        }
                    }
            }
        }
        /**
         * Areas and models are cleaned last, after stale desks are gone, so references from
         * removed desks no longer block their deletion.
         */
        areaCleanup()
        modelCleanup()
    }

    /**
     * Desk rows and their embedded records that share one desk id.
     */
    private class DeskGroup {
        val desks = mutableListOf<Any?>()
        val records = mutableListOf<Any?>()
    }

    /**
     * Absent or null references are allowed. Values like "0" or "abc" fail, because a non-number
     * becomes 0.
     */
    private fun JSONObject.requireValidReferences(deskId: Long) {
        listOf("areaId", "modelId").forEach { column ->
            if (get(column) != null) {
                require((get(column)?.toString()?.toLongOrNull() ?: 0L) > 0L) {
                    "餐桌引用不是有效正整数 deskId=$deskId field=$column"
                }
            }
        }
    }
}
