/*
 * Keeps a per-shop queue of pending device-type reports in SharedPreferences, stored as a JSON
 * array under the shop id, with unparseable entries kept under a separate corrupt key. `record`
 * adds or replaces a report, `read` returns the queue and drops rows the codec rejects, and
 * `acknowledge` removes rows that were sent. Each operation runs on the IO dispatcher and rechecks
 * the shop scope before and after its steps. It reads, decodes and writes the queue inside a
 * per-shop exclusive gate with a ten-second timeout. If a commit fails, the last confirmed
 * snapshot is reused by later reads instead of the preferences.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

object DeviceTypeUploadStore {
    private const val TAG = "DeviceTypeUpload"
    /**
     * Preference file name, resolved through the sync environment rather than fixed here.
     */
    internal val PREFS = CoreSyncEnvironment.preferencesName("pending_device_type_reports")
    /**
     * Serializes read-modify-write cycles per shop id, so two calls on the same shop cannot
     * interleave their decode and commit.
     */
    internal val writes = KeyedSuspendOperationGate<Long>()

    // Last confirmed state per shop, kept while a commit has failed so later reads don't trust the uncommitted editor.
    private val failedWriteBodies = ConcurrentHashMap<Long, DeviceTypePendingStorageSnapshot>()

    /**
     * `validateOrigin` becomes the extra shop validation, so it runs at every checkpoint,
     * including inside `persist` before and after the commit.
     */
    suspend fun record(
        context: Context,
        token: ShopDataScopeToken,
        sourceSn: String,
        body: String,
        validateOrigin: () -> Unit,
    ) = withPendingPreferences(
        context,
        token,
        "record sourceSn=$sourceSn body=$body",
        validateOrigin,
    ) { prefs, key, shopValidation ->
        val request = JSON.parseObject(body)
        DeviceTypePendingQueueCodec.requireValid(request, token, sourceSn)
        // A report whose `sn` belongs to another shop is rejected before anything is written.
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        require(request.getString("sn") !in foreignSns)
        // The editor is created before entering the gate, so a failure here aborts the call before
        // any exclusive section runs.
        val committedEditor = prefs.edit()
        shopValidation()
        withTimeout(10_000) {
            writes.runExclusive(token.shopId) {
                shopValidation()
                // Reads the failed-write snapshot if one exists, so the decode never builds on
                // values from an uncommitted editor.
                val previous = confirmedSnapshot(prefs, key, token)
                val queue = DeviceTypePendingQueueCodec.decode(previous, token, foreignSns)
                // Replace any pending report for the same device with the new one.
                val rowsForDevice = queue.batch.records
                    .filter { it.getLong("deviceId") == request.getLong("deviceId") }
                    .toSet()
                // Example: the queue holds rows for deviceId 1 and 2, and the request is for 2.
                // The old row for 2 is dropped and the request, tagged with `sourceSn`, is
                // appended, giving [row1, request].
                val rows = (queue.rows - rowsForDevice) + request.fluentPut("sourceSn", sourceSn)
                persist(
                    committedEditor,
                    key,
                    token,
                    previous,
                    rows,
                    queue.corruptBodies,
                    shopValidation,
                    "设备用途同步保存失败",
                )
            }
        }
    }

    /**
     * Two-phase: a quick check under the gate returns at once when decoding removed nothing. Only
     * when rows must be dropped does it prepare an editor and run a second locked pass that writes
     * the cleaned queue.
     */
    suspend fun read(
        context: Context,
        token: ShopDataScopeToken,
    ): DeviceTypePendingBatch = withPendingPreferences(context, token, "read") { prefs, key, shopValidation ->
        val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        val cleanBatch = withTimeout(10_000) {
            writes.runExclusive(token.shopId) {
                shopValidation()
                val previous = confirmedSnapshot(prefs, key, token)
                val queue = DeviceTypePendingQueueCodec.decode(previous, token, foreignSns)
                shopValidation()
                // A null result means the decode discarded rows, so the stored queue needs
                // rewriting.
                queue.batch.takeIf { queue.removedRows.isEmpty() }
            }
        }
        // Between this check and the second pass the gate is released, so the second pass decodes
        // again rather than reusing this result.
        if (cleanBatch != null) return@withPendingPreferences cleanBatch
        // If the editor cannot be created, the cleanup is skipped and the batch is still returned,
        // with the failure reflected in `unresolvedCount`.
        val committedEditor = try {
            prefs.edit()
        } catch (prepareError: Exception) {
            if (prepareError is CancellationException) throw prepareError
            shopValidation()
            return@withPendingPreferences withTimeout(10_000) {
                writes.runExclusive(token.shopId) {
                    shopValidation()
                    val previous = confirmedSnapshot(prefs, key, token)
                    CoreLogger.network(
                        TAG,
                        "用途责任清理准备失败 token=$token previous=$previous\n${prepareError.stackTraceToString()}",
                        crash = true,
                    )
                    val queue = DeviceTypePendingQueueCodec.decode(previous, token, foreignSns)
                    shopValidation()
                    // Example: `unresolvedCount` 0 with removed rows present returns 1; with no
                    // removed rows it stays 0.
                    queue.batch.copy(
                        unresolvedCount = queue.batch.unresolvedCount + if (queue.removedRows.isNotEmpty()) 1 else 0,
                    )
                }
            }
        }
        shopValidation()
        val queue = withTimeout(10_000) {
            writes.runExclusive(token.shopId) {
                shopValidation()
                val previous = confirmedSnapshot(prefs, key, token)
                val queue = DeviceTypePendingQueueCodec.decode(previous, token, foreignSns)
                shopValidation()
                // Rows removed by the decode are logged in full before the cleaned queue replaces
                // the stored one.
                if (queue.removedRows.isNotEmpty()) {
                    CoreLogger.network(
                        TAG,
                        "删除跨店用途待办 token=$token removed=${JSON.toJSONString(queue.removedRows)}",
                        crash = true,
                    )
                    try {
                        persist(
                            committedEditor,
                            key,
                            token,
                            previous,
                            queue.rows,
                            queue.corruptBodies,
                            shopValidation,
                            "Check failed.",
                        )
                    } catch (error: Exception) {
                        // Cancellation is rethrown, while other write failures are turned into a
                        // returned batch.
                        if (error is CancellationException) throw error
                        shopValidation()
                        CoreLogger.network(
                            TAG,
                            "用途责任清理失败 token=$token previous=$previous\n${error.stackTraceToString()}",
                            crash = true,
                        )
                        // The cleaned batch is still returned, but `unresolvedCount` is raised by
                        // one so the caller can see that storage still holds the removed rows.
                        return@runExclusive queue.batch.copy(
                            unresolvedCount = queue.batch.unresolvedCount + 1,
                        )
                    }
                }
                queue.batch
            }
        }
        queue
    }

    suspend fun acknowledge(
        context: Context,
        token: ShopDataScopeToken,
        sent: List<JSONObject>,
    ) {
        // Sent reports are compared by canonical string, so field order in the objects does not
        // affect matching.
        val sentSet = sent.map(::canonical).toSet()
        withPendingPreferences(
            context,
            token,
            "acknowledge sent=${JSON.toJSONString(sent)}",
        ) { prefs, key, shopValidation ->
            val foreignSns = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
            val committedEditor = prefs.edit()
            shopValidation()
            withTimeout(10_000) {
                writes.runExclusive(token.shopId) {
                    shopValidation()
                    val previous = confirmedSnapshot(prefs, key, token)
                    val queue = DeviceTypePendingQueueCodec.decode(previous, token, foreignSns)
                    // Only records matching a sent report exactly are removed; a report
                    // re-recorded since sending, with different fields, stays queued.
                    val rows = queue.batch.records
                        .filter { canonical(it) in sentSet }
                        .toSet()
                        .let { queue.rows - it }
                    persist(
                        committedEditor,
                        key,
                        token,
                        previous,
                        rows,
                        queue.corruptBodies,
                        shopValidation,
                        "设备用途上报结果保存失败",
                    )
                }
            }
        }
    }

    /**
     * Wraps every public operation: it switches to IO, builds the combined scope check passed to
     * `action`, and logs any failure with the raw stored strings before rethrowing it.
     */
    private suspend fun <T> withPendingPreferences(
        context: Context,
        token: ShopDataScopeToken,
        operation: String,
        shopValidation: () -> Unit = {},
        action: suspend (SharedPreferences, String, () -> Unit) -> T,
    ): T = withContext(Dispatchers.IO) {
        // Captured so the validation lambda can check cancellation of this coroutine even when it
        // is invoked from inside nested blocks.
        val execution = coroutineContext
        var storedBody: String? = null
        var corruptBodies: String? = null
        try {
            val validateShop = {
                execution.ensureActive()
                ShopDataScope.requireUnchanged(token)
                shopValidation()
            }
            validateShop()
            CorePreferenceStorage.preferences(context, PREFS).let { prefs ->
                val key = token.shopId.toString()
                // Read only for the failure log; `action` reloads state through
                // `confirmedSnapshot`.
                storedBody = prefs.getString(key, "[]")
                corruptBodies = prefs.getString(corruptKey(key), "[]")
                validateShop()
                action(prefs, key, validateShop)
            }
        } catch (error: Exception) {
            CoreLogger.network(
                TAG,
                "用途待办失败 token=$token operation=$operation storedBody=$storedBody corruptBodies=$corruptBodies\n${error.stackTraceToString()}",
                crash = true,
            )
            // Cancellation is still logged through the network logger above, but not as an error.
            if (error !is CancellationException) {
                CoreLogger.e(TAG, "用途待办失败 token=$token operation=$operation", error)
            }
            throw error
        }
    }

    /**
     * Sorts map keys during serialization, for example {"b":1,"a":2} and {"a":2,"b":1} produce the
     * same string.
     */
    internal fun canonical(value: JSONObject): String =
        JSON.toJSONString(value, SerializerFeature.MapSortField)

    /**
     * Corrupt entries for a shop live beside its queue under this prefixed key.
     */
    internal fun corruptKey(key: String): String = "corrupt_bodies:$key"

    /**
     * Returns the snapshot saved after a failed commit if there is one, otherwise the stored
     * strings, with "[]" used for absent keys.
     */
    internal fun confirmedSnapshot(
        prefs: android.content.SharedPreferences,
        key: String,
        token: ShopDataScopeToken,
    ): DeviceTypePendingStorageSnapshot = failedWriteBodies[token.shopId]
        ?: DeviceTypePendingStorageSnapshot(
            body = prefs.getString(key, "[]") ?: "[]",
            corruptBodies = prefs.getString(corruptKey(key), "[]") ?: "[]",
        )

    /**
     * Writes the queue and corrupt list through one editor and one commit, so both keys are saved
     * together or the failure is recorded.
     */
    internal fun persist(
        prefs: android.content.SharedPreferences.Editor,
        key: String,
        token: ShopDataScopeToken,
        previous: DeviceTypePendingStorageSnapshot,
        rows: List<Any>,
        corruptBodies: List<String>,
        shopValidation: () -> Unit,
        failureMessage: String,
    ) {
        val nextBody = JSON.toJSONString(rows)
        val nextCorruptBodies = JSON.toJSONString(corruptBodies)
        try {
            prefs.putString(key, nextBody)
            prefs.putString(corruptKey(key), nextCorruptBodies)
            // A scope change detected here aborts before the commit, so nothing is written for a
            // stale shop.
            shopValidation()
            val committed = try {
                prefs.commit()
            } catch (error: Exception) {
                // Both a thrown commit and a false return record `previous`, so later reads keep
                // using the last confirmed state.
                failedWriteBodies[token.shopId] = previous
                throw error
            }
            if (!committed) {
                failedWriteBodies[token.shopId] = previous
                throw IllegalStateException(failureMessage)
            }
            // A successful commit makes the preferences authoritative again for this shop.
            failedWriteBodies.remove(token.shopId)
            // This check runs after the data is already committed, so a failure here reports an
            // error even though the write has succeeded.
            shopValidation()
        } catch (error: Exception) {
            CoreLogger.network(TAG, "用途责任提交失败 key=$key payload=$nextBody corruptBodies=$nextCorruptBodies\n${error.stackTraceToString()}", crash = true)
            throw error
        }
    }
}
