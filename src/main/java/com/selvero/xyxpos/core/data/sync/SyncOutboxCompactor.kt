/*
 * Compacts a shop's pending sync outbox. Events of conflatable types, plus any named in stored
 * conflation index rows, are walked newest first by rowid and grouped by their projection. Each
 * older event covered by a newer one in its group has its peer delivery superseded. The surviving
 * ids for each group are then written back as JSON arrays under per-shop key-value keys, and index
 * rows whose events no longer appear are deleted. A check before each step pauses the work while a
 * page transition is busy and stops it once the caller's validate or the shop binding check fails.
 */
package com.selvero.xyxpos.core.data.sync

import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import org.json.JSONArray
import java.security.MessageDigest
import java.util.concurrent.CancellationException

internal object SyncOutboxCompactor {
    /**
     * Pairs an event id with the projection that cover checks compare within one group.
     */
    private data class Candidate(val id: String, val projection: SyncOutboxProjection)

    /**
     * Key prefix of a shop's conflation index rows; run appends a hex SHA-256 of the group name,
     * so shop 7 gets keys starting "outbox_conflation:7:".
     */
    fun prefix(shop: Long): String = "outbox_conflation:$shop:"

    /**
     * Reads the SQLite rowid of an outbox event, the same value run sorts by as commit order;
     * returns 0 when no row has that event id.
     */
    fun commitOrder(
        database: CoreRoomDatabase,
        eventId: String,
    ): Long = database.openHelper.readableDatabase.query(
        "SELECT rowid FROM sync_outbox_event WHERE event_id=?",
        arrayOf(eventId),
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    suspend fun run(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validate: () -> Unit,
    ): Int {
        // Passed to supersedePeerDelivery and ShopScopedDatabaseTransaction.run, so a failed
        // origin check propagates from inside those calls too.
        fun checkOrigin() {
            validate()
            ShopDataScope.requirePublishedBinding(token)
        }
        // If a page transition is busy, this suspends until it is idle and re-checks the origin,
        // because the binding may have changed while waiting.
        suspend fun awaitNextSlice() {
            checkOrigin()
            if (CorePageTransitionGate.isTransitionBusy()) {
                CorePageTransitionGate.awaitTransitionIdle()
                checkOrigin()
            }
        }
        awaitNextSlice()
        val conflatedTypes = SyncOutboxConflationPolicy.types.toList()
        val placeholders = conflatedTypes.joinToString(",") { "?" }
        // Starting candidates are this shop's conflated-type events that are not in review, not
        // completed and not peer-acknowledged, collected as (event id, rowid) pairs.
        val candidates = database.openHelper.readableDatabase.query(
            "SELECT event_id,rowid FROM sync_outbox_event WHERE shop_id=? AND event_type IN ($placeholders) AND state<>'NEEDS_REVIEW' AND state<>'COMPLETED' AND peer_acknowledged=0",
            (listOf<Any>(token.shopId) + conflatedTypes).toTypedArray(),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getLong(1))
            }
        }.toMutableList()
        awaitNextSlice()
        // Index rows are kept by full key so that unchanged values can be skipped and so that the
        // later writes and deletes compare against these original values.
        val indexRows = database.coreKeyValueDao().getByKeyPrefix(prefix(token.shopId))
            .associateBy { it.key }
        val indexedEventIds = linkedSetOf<String>()
        indexRows.values.forEach { row ->
            awaitNextSlice()
            // A row that is not a JSON array of strings is logged and skipped, so its ids are not
            // re-added.
            try {
                val array = JSONArray(row.value)
                for (index in 0 until array.length()) indexedEventIds.add(array.getString(index))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并索引无法读取，原任务继续独立恢复 token=$token row=$row",
                    error,
                )
            }
        }
        // 已记录在合并索引中的事件不受状态筛选限制，重新纳入候选
        indexedEventIds.toList().chunked(300).forEach { ids ->
            awaitNextSlice()
            // Ids are queried in chunks of 300 to bound the bound parameters per statement; the
            // shop filter drops ids that are gone or belong to another shop.
            val idPlaceholders = ids.joinToString(",") { "?" }
            candidates += database.openHelper.readableDatabase.query(
                "SELECT event_id,rowid FROM sync_outbox_event WHERE shop_id=? AND event_id IN ($idPlaceholders)",
                (listOf<Any>(token.shopId) + ids).toTypedArray(),
            ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getLong(1)) } }
        }
        awaitNextSlice()
        // Duplicates from both queries collapse by event id. Descending rowid puts the newest
        // first: rowids 30, 20 and 10 are visited in that order.
        val ordered = candidates.distinctBy { it.first }.sortedByDescending { it.second }

        var removed = 0
        val activeByGroup = linkedMapOf<String, MutableList<Candidate>>()
        ordered.forEach { (eventId, commitOrder) ->
            awaitNextSlice()
            var event: SyncOutboxEntity? = null
            try {
                event = database.syncLedgerDao().getOutbox(eventId)
                // Events in review are skipped even when re-added from the index, but completed or
                // acknowledged ones can still become active and cover others.
                if (event == null || event.shopId != token.shopId || event.state == "NEEDS_REVIEW") return@forEach
                val projection = SyncOutboxProjectionCache.describe(database, event, commitOrder) ?: return@forEach
                val active = activeByGroup.getOrPut(projection.group) { mutableListOf() }
                val candidate = Candidate(eventId, projection)
                // For example, if active event 30 covers event 20, then 20 is superseded by 30 and
                // counted once, and it never joins the active list.
                val coveringCandidate = active.firstOrNull { SyncOutboxConflationPolicy.covers(it.projection, projection) }
                if (coveringCandidate != null) {
                    if (event.state == "COMPLETED" || event.peerAcknowledged) return@forEach
                    awaitNextSlice()
                    val covering = database.syncLedgerDao().getOutbox(coveringCandidate.id) ?: return@forEach
                    if (SyncEventLedger.supersedePeerDelivery(database, token, event, covering, ::checkOrigin)) removed++
                } else {
                    // No active event covers this one, so it may instead cover newer active
                    // events. Those are superseded by it and dropped from the active list,
                    // including ones skipped as completed or acknowledged.
                    val covered = active.filter { SyncOutboxConflationPolicy.covers(projection, it.projection) }
                    covered.forEach { coveredCandidate ->
                        awaitNextSlice()
                        val coveredEvent = database.syncLedgerDao().getOutbox(coveredCandidate.id) ?: return@forEach
                        if (coveredEvent.state == "COMPLETED" || coveredEvent.peerAcknowledged) return@forEach
                        if (SyncEventLedger.supersedePeerDelivery(database, token, coveredEvent, event, ::checkOrigin)) removed++
                    }
                    active.removeAll(covered.toSet())
                    active += candidate
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // checkOrigin runs first, so a lost binding escapes as its own error instead of
                // being logged as one failed item.
                checkOrigin()
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并单项失败，保留原责任 token=$token event=$event eventId=$eventId",
                    error,
                )
            }
        }

        activeByGroup.forEach { (group, active) ->
            awaitNextSlice()
            try {
                // Each byte is masked to 0..255 and padded to two hex digits, so byte 10 gives
                // "0a" and byte -1 gives "ff".
                val groupKey =
                    MessageDigest.getInstance("SHA-256").digest(group.toByteArray(Charsets.UTF_8))
                        .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                val key = prefix(token.shopId) + groupKey
                val value = JSONArray(active.map(Candidate::id)).toString()
                val existing = indexRows[key]
                if (existing?.value == value) return@forEach
                // 仅在旧值未被其他执行者替换时写入
                ShopScopedDatabaseTransaction.run(database, token, ::checkOrigin) {
                    val dao = database.coreKeyValueDao()
                    val current = dao.getByKey(key)
                    // When no row existed at the start, the current row must also be absent for
                    // the insert to happen.
                    if (current?.value == existing?.value) {
                        dao.insertOrReplace(CoreKeyValueEntity(key, value))
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkOrigin()
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并索引保存失败，原正式责任保留 token=$token group=$group candidates=$active",
                    error,
                )
            }
        }
        indexRows.values.forEach { row ->
            awaitNextSlice()
            try {
                val values = JSONArray(row.value)
                // A row is deleted only when none of its ids is among the candidates, that is,
                // when every listed event is gone or in another shop. The delete is given the
                // value read at the start.
                if ((0 until values.length()).none { values.getString(it) in candidates.map(Pair<String, Long>::first) }) {
                    ShopScopedDatabaseTransaction.run(database, token, ::checkOrigin) {
                        database.coreKeyValueDao().deleteByKeyAndValue(row.key, row.value)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                checkOrigin()
                CoreLogger.e(
                    "SyncEventLedger",
                    "Outbox合并索引整理失败，保留原值 token=$token row=$row",
                    error,
                )
            }
        }
        // The result counts only supersede calls that returned true.
        checkOrigin()
        return removed
    }
}
