/*
 * Keeps failed backend push batches as one JSON array string in a preferences store so they can be
 * retried later, with a retry count that feeds the delay before the next try. Every public method
 * holds storeLock and reads the whole array through load. Methods that change rows edit them in
 * place by index and write the full array back with save. A retry follows this order:
 * enqueueIfAbsent, then claimDue stamps a new attempt id and this process's id, then
 * beginExecution and endExecution bracket the run, then remove on success or markFailed to release
 * the claim and set the next due time. recoverEndedProcessClaims clears claims stamped by other
 * process ids so those rows are due at once.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.util.CoreProcessIdentity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

object BackendPushRetryStore {
    private const val PREFS_NAME = "backend_push_retry_store"
    private const val KEY_ENTRIES = "entries"
    /**
     * Guards both the preference read-modify-write and executingAttempts, but only serializes
     * callers inside this process.
     */
    private val storeLock = Any()
    /**
     * Holds in-memory attempt ids running in this process and is lost on restart, which is why
     * stored claims also carry processingProcessId.
     */
    private val executingAttempts = mutableSetOf<String>()

    /**
     * 追加推送失败记录；相同 identity+batchNo 已存在时保持首次失败语义并返回 null。
     */
    fun enqueueIfAbsent(context: Context, entry: BackendPushRetryEntry): BackendPushRetryEntry? {
        synchronized(storeLock) {
            // A non-positive shopId or blank batchNo throws IllegalArgumentException before
            // anything is read.
            require(entry.identity.shopId > 0 && entry.batchNo.isNotBlank())
            val current = load(context)
            // Duplicates are matched by key, not by the whole entry, so a second failure for the
            // same batch leaves the first payload and retry state as they were.
            if (current.entries.any { (_, existing) -> existing.key == entry.key }) {
                save(context, current.raw)
                return null
            }
            // Appending at the end keeps the raw indexes of existing rows, which other methods
            // write back to, unchanged.
            current.raw.put(encode(entry))
            save(context, current.raw)
            return entry
        }
    }

    /** 后台重试失败时递增批次级退避；不改变 payload 与生命周期身份。 */
    fun markFailed(
        context: Context,
        key: BackendPushRetryKey,
        processingAttemptId: String,
        error: String,
    ): Boolean {
        synchronized(storeLock) {
            require(processingAttemptId.isNotBlank())
            val current = load(context)
            val stored = current.entries.firstOrNull { (_, existing) -> existing.key == key }
                ?: return false
            // Only the current claim holder can record a failure; a stale or released attempt
            // returns false without writing.
            if (stored.value.processingAttemptId != processingAttemptId) return false
            // Adding in Long keeps Int.MAX_VALUE + 1 from wrapping negative: retryCount 2 gives 3,
            // and Int.MAX_VALUE stays Int.MAX_VALUE.
            val nextCount = (stored.value.retryCount + 1L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            // Replacing at stored.index keeps rows that load could not decode in their places.
            // Clearing both processing ids releases the claim.
            current.raw.put(
                stored.index,
                encode(
                    stored.value.copy(
                        retryCount = nextCount,
                        nextRetryAtMillis = System.currentTimeMillis() +
                                backendPushRetryDelayMillis(nextCount),
                        lastError = error,
                        processingAttemptId = "",
                        processingProcessId = "",
                    ),
                ),
            )
            save(context, current.raw)
            return true
        }
    }

    /**
     * 将到期记录原子标记为执行中，持久化期间阻止其他协程认领同一批次。
     */
    fun claimDue(
        context: Context,
        expected: BackendPushRetryEntry,
        nowMillis: Long,
        nextRetryAtMillis: Long,
    ): BackendPushRetryEntry? {
        synchronized(storeLock) {
            val current = load(context)
            val stored = current.entries.firstOrNull { (_, existing) -> existing.key == expected.key }
                ?: return null
            // Full equality with expected makes the claim fail if the row changed since the caller
            // read it. A row that is not yet due, or whose attempt is running in this process, is
            // also skipped.
            if (stored.value != expected ||
                stored.value.nextRetryAtMillis > nowMillis ||
                stored.value.processingAttemptId in executingAttempts
            ) return null
            // The caller picks nextRetryAtMillis as a lease, so the row can be claimed again after
            // that time unless its attempt is executing here. The fresh attempt id makes an
            // earlier holder's markFailed or attempt-scoped remove match nothing.
            val claimed = stored.value.copy(
                nextRetryAtMillis = nextRetryAtMillis,
                processingAttemptId = UUID.randomUUID().toString(),
                processingProcessId = CoreProcessIdentity.id,
            )
            current.raw.put(stored.index, encode(claimed))
            save(context, current.raw)
            return claimed
        }
    }

    /** 判断持久化记录中是否仍有 key、payload 与尝试 ID 都一致的认领。 */
    fun ownsClaim(context: Context, entry: BackendPushRetryEntry): Boolean = synchronized(storeLock) {
        // A blank attempt id never owns a claim, even though released rows store a blank id.
        entry.processingAttemptId.isNotBlank() &&
                load(context).entries.any { (_, stored) ->
                    stored.key == entry.key &&
                            stored.payload == entry.payload &&
                            stored.processingAttemptId == entry.processingAttemptId
                }
    }

    /** 认领属于当前进程时标记为执行中；由 endExecution 释放。 */
    fun beginExecution(
        context: Context,
        identity: BackendPushIdentity,
        batchNo: String,
        attemptId: String,
    ): Boolean {
        synchronized(storeLock) {
            val stored = load(context).entries
                .firstOrNull { (_, entry) -> entry.key == backendPushRetryKey(identity, batchNo) }
                ?.value
            // A missing row makes stored?.processingAttemptId null, which never equals attemptId,
            // so the method returns false. Claims stamped by another process are also refused.
            if (stored?.processingAttemptId != attemptId ||
                stored.processingProcessId != CoreProcessIdentity.id
            ) return false
            // add returns false when the attempt is already executing, so the same attempt cannot
            // begin twice.
            return executingAttempts.add(attemptId)
        }
    }

    /** 结束本进程内执行标记，不修改持久化认领。 */
    fun endExecution(attemptId: String): Boolean = synchronized(storeLock) {
        // Returns whether the id was present. The stored claim stays, so a later markFailed or
        // remove with the same attempt still matches.
        executingAttempts.remove(attemptId)
    }

    /** 删除指定 key 的记录；给出 attemptId 时仅删除该认领尝试的记录。 */
    fun remove(
        context: Context,
        key: BackendPushRetryKey,
        attemptId: String? = null,
    ) {
        synchronized(storeLock) {
            val current = load(context)
            // With attemptId null, every row with the key is dropped. Otherwise only the row still
            // held by that attempt is dropped, so a holder whose claim was taken over removes
            // nothing.
            val removeIndexes = current.entries
                .filter { (_, entry) ->
                    entry.key == key &&
                            (attemptId == null || entry.processingAttemptId == attemptId)
                }
                .map { (index, _) -> index }
                .toSet()
            if (removeIndexes.isEmpty()) return
            // Rows are copied by raw index, so rows that could not be decoded are kept.
            val next = JSONArray()
            for (index in 0 until current.raw.length()) {
                if (index !in removeIndexes) next.put(current.raw.get(index))
            }
            save(context, next)
        }
    }

    /**
     * Returns only decodable rows for exactly this identity, earliest due first.
     */
    fun forIdentity(context: Context, identity: BackendPushIdentity): List<BackendPushRetryEntry> =
        synchronized(storeLock) {
            load(context).entries
                .map { (_, entry) -> entry }
                .filter { it.identity == identity }
                .sortedBy { it.nextRetryAtMillis }
        }

    /**
     * 释放其他进程持有的认领并使其立即可重试；当前进程的认领保持不变。
     */
    fun recoverEndedProcessClaims(context: Context, identity: BackendPushIdentity) {
        synchronized(storeLock) {
            val current = load(context)
            var changed = false
            // Claims stamped with another process id count as ended. Other identities, unclaimed
            // rows and this process's claims are left alone.
            current.entries.forEach { (index, entry) ->
                if (entry.identity != identity ||
                    entry.processingAttemptId.isBlank() ||
                    entry.processingProcessId == CoreProcessIdentity.id
                ) return@forEach
                current.raw.put(
                    index,
                    encode(
                        entry.copy(
                            nextRetryAtMillis = 0L,
                            processingAttemptId = "",
                            processingProcessId = "",
                        ),
                    ),
                )
                changed = true
            }
            if (changed) save(context, current.raw)
        }
    }

    /**
     * raw is the whole parsed array, including bad rows. entries pairs each decodable row with its
     * raw index so writers can put it back in the same position.
     */
    private data class Snapshot(val raw: JSONArray, val entries: List<IndexedValue<BackendPushRetryEntry>>)

    private fun load(context: Context): Snapshot {
        var storedValue: Any? = null
        try {
            val raw = CorePreferenceStorage.preferences(context, PREFS_NAME)
                .all[KEY_ENTRIES]
                ?: return Snapshot(JSONArray(), emptyList())
            storedValue = raw
            // A non-string value throws. The outer catch logs it with storedValue and rethrows, so
            // callers fail instead of seeing an empty store.
            require(raw is String) { "推送重试存储类型错误 type=${raw.javaClass.name}" }
            val json = JSONArray(raw)
            return Snapshot(
                raw = json,
                entries = buildList {
                    for (index in 0 until json.length()) {
                        try {
                            add(IndexedValue(index, decode(json.getJSONObject(index))))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            // 坏行只记录日志并跳过，保留原始数据
                            logSyncFailure(
                                "BackendPushRetry",
                                "推送重试坏行 index=$index",
                                json.get(index).toString(),
                                e,
                            )
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logSyncFailure("BackendPushRetry", "读取推送重试存储失败", storedValue?.toString(), e)
            throw e
        }
    }

    private fun decode(row: JSONObject): BackendPushRetryEntry {
        fun text(name: String): String {
            val value = requireNotNull(row.get(name) as? String)
            require(value.isNotBlank())
            return value
        }

        // Accepts a JSON Number only if its string form parses as a Long at or above minimum. For
        // example, 3.0 prints as "3.0", which toLongOrNull rejects.
        fun number(name: String, minimum: Long) = row.get(name).let { raw ->
            (raw as? Number)?.toString()?.toLongOrNull()?.takeIf { it >= minimum }
                ?: throw IllegalArgumentException("无效推送字段 $name=$raw")
        }
        val identity = BackendPushIdentity(
            deviceId = number("deviceId", 1),
            shopId = number("shopId", 1),
            bindingGeneration = number("bindingGeneration", 0),
            deviceSn = text("deviceSn"),
            deviceType = SyncDeviceType.valueOf(text("deviceType")),
            host = requireNotNull(row.get("host") as? Boolean),
        )
        // A retryCount above Int.MAX_VALUE rejects the row instead of being truncated by toInt.
        val retryCount = number("retryCount", 0).also { require(it <= Int.MAX_VALUE) }.toInt()
        return BackendPushRetryEntry(
            identity = identity,
            batchNo = text("batchNo"),
            payload = text("payload"),
            retryCount = retryCount,
            nextRetryAtMillis = number("nextRetryAtMillis", 0),
            createdAtMillis = number("createdAtMillis", 0),
            lastError = requireNotNull(row.get("lastError") as? String),
            processingAttemptId = requireNotNull(row.get("processingAttemptId") as? String),
            processingProcessId = requireNotNull(row.get("processingProcessId") as? String),
        )
    }

    /**
     * The field names must match the ones decode reads, so the two must be changed together.
     */
    private fun encode(entry: BackendPushRetryEntry): JSONObject = JSONObject()
        .put("deviceId", entry.identity.deviceId)
        .put("shopId", entry.identity.shopId)
        .put("bindingGeneration", entry.identity.bindingGeneration)
        .put("deviceSn", entry.identity.deviceSn)
        .put("deviceType", entry.identity.deviceType.name)
        .put("host", entry.identity.host)
        .put("batchNo", entry.batchNo)
        .put("payload", entry.payload)
        .put("retryCount", entry.retryCount)
        .put("nextRetryAtMillis", entry.nextRetryAtMillis)
        .put("createdAtMillis", entry.createdAtMillis)
        .put("lastError", entry.lastError)
        .put("processingAttemptId", entry.processingAttemptId)
        .put("processingProcessId", entry.processingProcessId)

    private fun save(context: Context, entries: JSONArray) {
        val saved = CorePreferenceStorage.preferences(context, PREFS_NAME)
            .edit()
            .putString(KEY_ENTRIES, entries.toString())
            .commit()
        // commit writes synchronously. A false result throws IllegalStateException, so a caller
        // never takes an unsaved change as stored.
        check(saved) { "CateringX 推送重试记录保存失败" }
    }
}
