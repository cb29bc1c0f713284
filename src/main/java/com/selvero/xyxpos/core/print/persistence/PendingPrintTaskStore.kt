/*
 * Keeps print tasks whose outcome is unknown or failed so they can be reprinted, storing them in a
 * per-shop SharedPreferences file and mirroring the current shop's tasks into a StateFlow. A task
 * is written by markAttempt before printing, updated by markFailure when an error is known, and
 * deleted by remove or discard. Each task is a JSON string under a prefixed key, and a string set
 * of ids serves as the index. Writes commit synchronously, then reread storage to refresh the
 * flow, and most entry points need a current shop id.
 */
package com.selvero.xyxpos.core.print.persistence

import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.reset.captureResetStrings
import com.selvero.xyxpos.core.data.reset.clearResetStrings
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PendingPrintTaskStore {
    private const val PREFERENCE_NAME = "pending_print_tasks"
    private const val KEY_TASK_IDS = "task_ids"
    private const val TASK_PREFIX = "task_"
    /**
     * Holds the current shop's tasks, oldest first; it is replaced after each committed write or
     * reread, and clearMemory empties it without touching storage.
     */
    private val _pendingTasks = MutableStateFlow<List<PendingPrintTask>>(emptyList())
    val pendingTasks: StateFlow<List<PendingPrintTask>> = _pendingTasks.asStateFlow()

    /**
     * Inserts or updates a task: the attempt count rises by one and the creation time is kept. For
     * example, an existing task with count 1 becomes count 2 with the same createdAtMillis.
     * lastError starts as a fixed unknown-result message until markFailure replaces it.
     */
    @Synchronized
    fun markAttempt(taskId: String, request: PrintRequest, deviceId: Long) {
        val shopId = ShopDataScope.requireCurrentShopId()
        val preferences = preferences()
        val previous = load(taskId)
        val now = System.currentTimeMillis()
        val task = PendingPrintTask(
            shopId = shopId,
            taskId = taskId,
            request = request,
            deviceId = deviceId,
            attemptCount = (previous?.attemptCount ?: 0) + 1,
            createdAtMillis = previous?.createdAtMillis ?: now,
            lastAttemptAtMillis = now,
            lastError = "打印结果未知，请确认是否已出纸"
        )
        // The returned set is copied because the set given by SharedPreferences must not be
        // modified in place.
        val ids = preferences.getStringSet(KEY_TASK_IDS, emptySet()).orEmpty().toMutableSet()
        ids.add(taskId)
        // commit rather than apply, so a failed write is known before returning and becomes an
        // exception.
        val committed = preferences.edit()
            .putStringSet(KEY_TASK_IDS, ids)
            .putString(TASK_PREFIX + taskId, serializeTask(task))
            .commit()
        if (!committed) {
            throw IllegalStateException("打印前保存待补打任务失败 task=$task")
        }
        refreshPendingTasks()
    }

    /**
     * Only updates a task that already exists: a missing id returns silently without creating a
     * record, and the count and times are kept.
     */
    @Synchronized
    fun markFailure(taskId: String, error: String) {
        val preferences = preferences()
        val previous = load(taskId) ?: return
        val committed = preferences.edit()
            .putString(TASK_PREFIX + taskId, serializeTask(previous.copy(lastError = error)))
            .commit()
        if (!committed) {
            throw IllegalStateException("打印失败结果保存失败 task=$previous error=$error")
        }
        refreshPendingTasks()
    }

    /**
     * Marks every stored task with the same requestId as failed, whatever its device. Otherwise it
     * creates one: request "r1" on device 7 gives id "r1_device_7" with attemptCount 1. The nested
     * synchronized calls re-enter the same lock.
     */
    @Synchronized
    fun markInterrupted(request: PrintRequest, deviceId: Long, error: String) {
        val existing = loadAll().filter { it.request.requestId == request.requestId }
        if (existing.isNotEmpty()) {
            existing.forEach { markFailure(it.taskId, error) }
            return
        }
        val taskId = "${request.requestId}_device_$deviceId"
        markAttempt(taskId, request, deviceId)
        markFailure(taskId, error)
    }

    /**
     * Unlike discard, this writes even when the id is not in the index and throws
     * IllegalStateException on a failed commit.
     */
    @Synchronized
    fun remove(taskId: String) {
        val preferences = preferences()
        val ids = preferences.getStringSet(KEY_TASK_IDS, emptySet()).orEmpty().toMutableSet()
        ids.remove(taskId)
        val committed = preferences.edit()
            .putStringSet(KEY_TASK_IDS, ids)
            .remove(TASK_PREFIX + taskId)
            .commit()
        if (!committed) throw IllegalStateException("打印成功记录删除失败 taskId=$taskId")
        refreshPendingTasks()
    }

    /**
     * Runs through ShopDataScope.withUnchanged with the given token before taking the lock. It
     * returns false for a blank or unindexed id, true after a committed delete, and throws
     * CoreOperationException if the commit fails.
     */
    fun discard(taskId: String, expectedShopToken: ShopDataScopeToken): Boolean {
        if (taskId.isBlank()) return false
        return ShopDataScope.withUnchanged(expectedShopToken) {
            synchronized(this) {
                val preferences = preferences()
                val ids = preferences.getStringSet(KEY_TASK_IDS, emptySet()).orEmpty().toMutableSet()
                if (!ids.remove(taskId)) return@synchronized false
                val committed = preferences.edit()
                    .putStringSet(KEY_TASK_IDS, ids)
                    .remove(TASK_PREFIX + taskId)
                    .commit()
                if (committed) refreshPendingTasks()
                if (!committed) throw CoreOperationException(CoreText.resource(R.string.core_action_print_delete))
                true
            }
        }
    }

    /**
     * Rereads storage on every call, so it also refreshes the flow.
     */
    @Synchronized
    fun loadAll(): List<PendingPrintTask> {
        refreshPendingTasks()
        return pendingTasks.value
    }

    /**
     * Clears only the current shop's file, including any keys in it besides tasks, and reports a
     * failed commit as false rather than throwing.
     */
    @Synchronized
    fun clearAll(): Boolean {
        val committed = preferences().edit().clear().commit()
        if (committed) _pendingTasks.value = emptyList()
        return committed
    }

    @Synchronized
    internal fun clearMemory() {
        _pendingTasks.value = emptyList()
    }

    private fun refreshPendingTasks() {
        _pendingTasks.value = readTasks(
            preferences(),
            ShopDataScope.requireCurrentShopId()
        )
    }

    /**
     * The parser rejects an entry whose stored taskId differs from the id it was read under.
     * Results are sorted by creation time.
     */
    internal fun readTasks(preferences: SharedPreferences, shopId: Long): List<PendingPrintTask> {
        return preferences.readStoredPrintTasks(shopId) { taskId, raw ->
            parseTask(raw, shopId).also { require(it.taskId == taskId) }
        }.sortedBy { it.createdAtMillis }
    }

    @Synchronized
    internal fun captureResetSnapshot(): Map<String, String> =
        preferences().captureResetStrings(TASK_PREFIX, KEY_TASK_IDS)

    /**
     * Refreshes the flow only when the clear was committed.
     */
    @Synchronized
    internal fun clearResetSnapshot(snapshot: Map<String, String>): Boolean {
        return preferences().clearResetStrings(snapshot, TASK_PREFIX, KEY_TASK_IDS).also { committed ->
                if (committed) refreshPendingTasks()
            }
    }

    @Synchronized
    fun load(taskId: String): PendingPrintTask? {
        val shopId = ShopDataScope.requireCurrentShopId()
        return preferences().readStoredPrintTask(TASK_PREFIX + taskId, shopId) { raw ->
            parseTask(raw, shopId).also { require(it.taskId == taskId) }
        }
    }

    /**
     * Request fields are written by PrintRequestJsonCodec into the same flat object as the task
     * fields.
     */
    private fun serializeTask(task: PendingPrintTask): String {
        return JSON.toJSONString(
            JSONObject().apply {
                put("shopId", task.shopId)
                put("taskId", task.taskId)
                PrintRequestJsonCodec.writeTo(this, task.request)
                put("deviceId", task.deviceId)
                put("attemptCount", task.attemptCount)
                put("createdAtMillis", task.createdAtMillis)
                put("lastAttemptAtMillis", task.lastAttemptAtMillis)
                put("lastError", task.lastError)
            }
        )
    }

    /**
     * A shop id of 0 or less rejects every entry, as does a stored shopId that differs. Missing
     * numeric fields read as 0, and a missing taskId becomes empty and fails the identity check.
     */
    private fun parseTask(raw: String, shopId: Long): PendingPrintTask {
        val json = requireNotNull(JSON.parseObject(raw))
        require(shopId > 0L && json.getLong("shopId") == shopId) {
            "打印任务店铺不匹配 expected=$shopId"
        }
        return PendingPrintTask(
            shopId = shopId,
            taskId = json.getString("taskId").orEmpty(),
            request = requireNotNull(PrintRequestJsonCodec.readFrom(json)) { "补打记录请求缺失" },
            deviceId = json.getLongValue("deviceId"),
            attemptCount = json.getIntValue("attemptCount"),
            createdAtMillis = json.getLongValue("createdAtMillis"),
            lastAttemptAtMillis = json.getLongValue("lastAttemptAtMillis"),
            lastError = json.getString("lastError").orEmpty()
        ).also {
            require(it.taskId.isNotBlank() && it.request.requestId.isNotBlank()) { "补打记录缺少身份" }
        }
    }

    // Each shop keeps its pending tasks in a separate preferences file.
    private fun preferences(): SharedPreferences {
        // The file name is the prefix plus the current shop id, so shop 12 uses
        // "pending_print_tasks_12".
        return CoreDatabaseManager.applicationContext.getSharedPreferences(
            "${PREFERENCE_NAME}_${ShopDataScope.requireCurrentShopId()}",
            Context.MODE_PRIVATE
        )
    }
}
