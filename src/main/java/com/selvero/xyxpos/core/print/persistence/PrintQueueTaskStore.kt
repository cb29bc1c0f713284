/*
 * Persists queued print tasks for the current shop in a per-shop SharedPreferences file. Each task
 * is stored as one JSON string under "task_<queueId>", and a string set lists the known ids.
 * enqueue checks the task's identity and shop, rejects duplicates by queue id and by command
 * receipt, then commits the id set and a QUEUED copy of the task together. takeForExecution moves
 * a QUEUED task to RUNNING so that one caller claims it, and remove deletes both the id and the
 * entry. The reads go through the PrintTaskReader extensions, and the file is chosen again from
 * the current shop id on every call.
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
import com.selvero.xyxpos.core.print.request.PrintRequest

object PrintQueueTaskStore {
    private const val PREFERENCE_NAME = "print_background_queue"
    private const val KEY_TASK_IDS = "task_ids"
    private const val TASK_PREFIX = "task_"
    private const val KEY_SHOP_ID = "shopId"
    private const val KEY_QUEUE_ID = "queueId"
    private const val KEY_TARGET_DEVICE_ID = "targetDeviceId"
    private const val KEY_RETRY_TASK_ID = "retryTaskId"
    private const val KEY_STATE = "state"
    private const val KEY_CREATED_AT_MILLIS = "createdAtMillis"

    /**
     * With no token, the task is enqueued under whatever shop is current; with a token, the task's
     * shop must equal the token's shop, and the locked enqueue runs through
     * ShopDataScope.withUnchanged. The result is false for a duplicate and true once the task is
     * committed.
     */
    fun enqueue(task: QueuedPrintTask, expectedShopToken: ShopDataScopeToken? = null): Boolean = if (expectedShopToken == null) {
        synchronized(this) {
            enqueueInCurrentScope(task)
        }
    } else {
        require(task.shopId == expectedShopToken.shopId) {
            "打印任务与店铺代际令牌不一致"
        }
        ShopDataScope.withUnchanged(expectedShopToken) {
            synchronized(this) {
                enqueueInCurrentScope(task)
            }
        }
    }

    private fun enqueueInCurrentScope(task: QueuedPrintTask): Boolean {
        require(task.queueId.isNotBlank() && task.request.requestId.isNotBlank()) {
            "打印队列任务缺少身份"
        }
        // The task must belong to the current shop, because preferences() picks the file from this
        // same id.
        val currentShopId = ShopDataScope.requireCurrentShopId()
        require(task.shopId == currentShopId) {
            "打印任务店铺不匹配：expected=$currentShopId, actual=${task.shopId}"
        }
        val preferences = preferences()
        val key = taskKey(task.queueId)
        // An existing entry means the queue id was already enqueued, so it is left untouched.
        if (preferences.contains(key)) return false
        // 命令类请求记录回执键，避免同一命令重复入队
        val receiptKey = task.request.requestId
            .takeIf { it.startsWith("command_") }
            ?.let { "command_receipt:$currentShopId:$it" }
        // For example, requestId "command_7" in shop 12 checks "command_receipt:12:command_7";
        // remove() never deletes this key, so the command stays blocked after the task is gone.
        if (receiptKey != null && preferences.contains(receiptKey)) return false
        // The set returned by getStringSet must not be modified in place, so a copy is edited and
        // written back.
        val ids = preferences.getStringSet(KEY_TASK_IDS, emptySet()).orEmpty().toMutableSet().apply {
            add(task.queueId)
        }
        // The id set, the task and the receipt go in one editor so that they commit together, and
        // the stored state is forced to QUEUED whatever the caller passed.
        val editor = preferences.edit()
            .putStringSet(KEY_TASK_IDS, ids)
            .putString(key, serializeTask(task.copy(state = QueuedPrintTaskState.QUEUED)))
        if (receiptKey != null) editor.putBoolean(receiptKey, true)
        // commit() writes synchronously; a false result throws IllegalStateException after nothing
        // was reported as enqueued.
        check(editor.commit()) { "打印队列任务保存失败 task=$task" }
        return true
    }

    @Synchronized
    fun load(queueId: String): QueuedPrintTask? {
        if (queueId.isBlank()) return null
        val currentShopId = ShopDataScope.requireCurrentShopId()
        val preferences = preferences()
        return preferences.readStoredPrintTask(taskKey(queueId), currentShopId) { rawTask ->
            parseTask(rawTask, currentShopId).also { task -> require(task.queueId == queueId) }
        }
    }

    @Synchronized
    fun takeForExecution(queueId: String): QueuedPrintTask? {
        val task = load(queueId) ?: return null
        if (task.state != QueuedPrintTaskState.QUEUED) return null
        val running = task.copy(state = QueuedPrintTaskState.RUNNING)
        val saved = preferences().edit()
            .putString(taskKey(queueId), serializeTask(running))
            .commit()
        if (!saved) preferences().edit().putString(taskKey(queueId), serializeTask(task)).apply()
        return running.takeIf { saved }
    }

    @Synchronized
    fun loadAll(): List<QueuedPrintTask> {
        val preferences = preferences()
        return readTasks(preferences, ShopDataScope.requireCurrentShopId())
    }

    /**
     * Corrupt entries are skipped by the reader, and the rest are sorted oldest first by
     * createdAtMillis; ties keep the id set's iteration order.
     */
    internal fun readTasks(
        preferences: SharedPreferences,
        shopId: Long,
    ): List<QueuedPrintTask> = preferences.readStoredPrintTasks(shopId) { queueId, rawTask ->
        parseTask(rawTask, shopId).also { task -> require(task.queueId == queueId) }
    }
        .sortedBy { task -> task.createdAtMillis }

    @Synchronized
    fun remove(queueId: String) {
        if (queueId.isBlank()) return
        val preferences = preferences()
        val ids = preferences.getStringSet(KEY_TASK_IDS, emptySet()).orEmpty().toMutableSet()
        ids.remove(queueId)
        check(
            preferences.edit()
                .putStringSet(KEY_TASK_IDS, ids)
                .remove(taskKey(queueId))
                .commit(),
        ) { "打印队列任务删除失败 queueId=$queueId" }
    }

    @Synchronized
    fun clearAll() {
        preferences().edit().clear().commit()
    }

    @Synchronized
    internal fun captureResetSnapshot(): Map<String, String> = preferences()
        .captureResetStrings(TASK_PREFIX, KEY_TASK_IDS)

    @Synchronized
    internal fun clearResetSnapshot(snapshot: Map<String, String>): Boolean = preferences()
        .clearResetStrings(snapshot, TASK_PREFIX, KEY_TASK_IDS)

    /**
     * Task fields and request fields share one flat object, so the key names here must match both
     * parseTask and PrintRequestJsonCodec.
     */
    private fun serializeTask(task: QueuedPrintTask): String {
        val json = JSONObject().apply {
            put(KEY_SHOP_ID, task.shopId)
            put(KEY_QUEUE_ID, task.queueId)
            put(KEY_TARGET_DEVICE_ID, task.targetDeviceId)
            put(KEY_RETRY_TASK_ID, task.retryTaskId)
            put(KEY_STATE, task.state.name)
            put(KEY_CREATED_AT_MILLIS, task.createdAtMillis)
        }
        PrintRequestJsonCodec.writeTo(json, task.request)
        return JSON.toJSONString(json)
    }

    /**
     * The shop id must be positive and equal the stored one. An unknown state name or a missing
     * request throws; a blank retryTaskId becomes null, and a missing createdAtMillis reads as 0.
     */
    private fun parseTask(
        raw: String,
        shopId: Long,
    ): QueuedPrintTask {
        val json = requireNotNull(JSON.parseObject(raw))
        require(shopId > 0 && json.getLong(KEY_SHOP_ID) == shopId) {
            "打印任务店铺不匹配 expected=$shopId"
        }
        val request = requireNotNull(PrintRequestJsonCodec.readFrom(json)) {
            "打印队列请求缺失"
        }
        return QueuedPrintTask(
            shopId = shopId,
            queueId = json.getString(KEY_QUEUE_ID).orEmpty(),
            request = request,
            targetDeviceId = json.getLong(KEY_TARGET_DEVICE_ID),
            retryTaskId = json.getString(KEY_RETRY_TASK_ID).orEmpty().ifBlank { null },
            state = QueuedPrintTaskState.valueOf(json.getString(KEY_STATE).orEmpty()),
            createdAtMillis = json.getLongValue(KEY_CREATED_AT_MILLIS),
        ).also { task -> require(task.queueId.isNotBlank()) { "打印队列缺少身份" } }
    }

    /**
     * For example, shop 12 uses the file "print_background_queue_12".
     */
    private fun preferences(): SharedPreferences = CoreDatabaseManager.applicationContext
        .getSharedPreferences("${PREFERENCE_NAME}_${ShopDataScope.requireCurrentShopId()}", Context.MODE_PRIVATE)

    private fun taskKey(queueId: String): String = "$TASK_PREFIX$queueId"
}
