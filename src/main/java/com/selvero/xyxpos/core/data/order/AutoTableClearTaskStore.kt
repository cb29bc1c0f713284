/*
 * Stores each shop's automatic table-clear tasks as a set of JSON strings in a preferences file of
 * its own, and runs every public operation under one lock so each read-modify-write finishes
 * before another starts. The mutators decode the current tasks, filter them or add to them, and
 * pass the new list to save. save merges that list with the raw stored set so that entries which
 * fail to decode stay on disk. captureResetSnapshot copies the raw set, and clearResetSnapshot
 * later hands that copy to clearResetStringSet. withCurrentTask and replaceIfCurrent act only
 * while the given task is still stored.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.reset.clearResetStringSet
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

internal object AutoTableClearTaskStore {
    /**
     * One lock is shared by every shop. Because synchronized is reentrant, methods that call read
     * while already holding the lock do not deadlock.
     */
    private val lock = Any()
    private const val PREF_NAME = "auto_table_clear_tasks"
    private const val KEY_TASKS = "tasks"

    internal fun captureResetSnapshot(
        context: Context,
        shopId: Long,
    ): Set<String> = synchronized(lock) {
        require(shopId > 0L)
        preferences(context, shopId)
            .getStringSet(KEY_TASKS, emptySet())
            .orEmpty()
            .toSet()
    }

    internal fun clearResetSnapshot(
        context: Context,
        shopId: Long,
        frozen: Set<String>,
    ): Boolean = synchronized(lock) {
        require(shopId > 0L)
        preferences(context, shopId).clearResetStringSet(KEY_TASKS, frozen)
    }

    fun withCurrentTask(
        context: Context,
        task: AutoTableClearTask,
        action: () -> Unit,
    ) = synchronized(lock) {
        // action runs while the lock is held, so the task cannot be removed or replaced while it
        // runs. An action may call back into this store without blocking.
        if (task in read(context, task.shopId)) action()
    }

    fun replaceIfCurrent(
        context: Context,
        expected: AutoTableClearTask,
        replacement: AutoTableClearTask,
    ): Boolean? = synchronized(lock) {
        val tasks = read(context, expected.shopId)
        // null means the expected task is no longer stored. Otherwise the result is the commit
        // result from save.
        if (expected !in tasks) return null
        // This check runs only after the presence check, so a stale expected task returns null
        // even when the replacement's identity does not match.
        require(
            replacement.shopId == expected.shopId &&
                replacement.deskRecordId == expected.deskRecordId,
        )
        save(
            context = context,
            shopId = expected.shopId,
            tasks = tasks
                .filterNot { it == expected }
                .plus(replacement),
        )
    }

    fun read(context: Context, shopId: Long): List<AutoTableClearTask> = synchronized(lock) {
        decodeAutoTableClearTasks(
            shopId = shopId,
            original = preferences(context, shopId).getStringSet(KEY_TASKS, emptySet()).orEmpty(),
            onFailure = ::logInvalidTask,
        ).values.toList()
    }

    fun upsert(context: Context, task: AutoTableClearTask): Boolean = synchronized(lock) {
        // Every stored task that shouldReplaceAutoTableClearTask pairs with the new task is
        // dropped before the new task is appended.
        val tasks = read(context, task.shopId)
            .filterNot { existing -> shouldReplaceAutoTableClearTask(existing, task) }
            .plus(task)
        save(context, task.shopId, tasks)
    }

    fun remove(context: Context, task: AutoTableClearTask): Boolean = synchronized(lock) {
        save(context, task.shopId, read(context, task.shopId).filterNot { it == task })
    }

    /** 删除该 shop 下登记在此桌台上的全部任务。 */
    fun removeDesk(context: Context, deskId: Long, shopId: Long): Boolean = synchronized(lock) {
        save(context, shopId, read(context, shopId).filterNot { it.deskId == deskId })
    }

        /**
         * clear wipes the whole per-shop file, including undecodable entries that save would keep.
         * It does not check shopId.
         */
        fun clear(context: Context, shopId: Long): Boolean = synchronized(lock) {
        preferences(context, shopId).edit().clear().commit()
    }

    private fun save(
        context: Context,
        shopId: Long,
        tasks: List<AutoTableClearTask>,
    ): Boolean {
        val preferences = preferences(context, shopId)
        // The raw set is read again here so that the merge can keep the entries that read had
        // skipped.
        val original = preferences.getStringSet(KEY_TASKS, emptySet()).orEmpty()
        val encoded = mergeAutoTableClearTaskStorage(
            shopId = shopId,
            original = original,
            tasks = tasks,
            onFailure = ::logInvalidTask,
        )
        // commit writes synchronously and reports whether the write succeeded.
        return preferences.edit().putStringSet(KEY_TASKS, encoded).commit()
    }

    private fun preferences(
        context: Context,
        shopId: Long,
    ) = CorePreferenceStorage.preferences(context, "${PREF_NAME}_$shopId")

    private fun logInvalidTask(raw: String, error: Exception) {
        CoreLogger.e("AutoTableClear", "清台恢复任务隔离保留 raw=$raw", error)
    }
}
