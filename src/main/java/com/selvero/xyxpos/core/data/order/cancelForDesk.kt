/*
 * Cancels the stored automatic table-clear tasks of one desk in the current shop. It gives
 * cancelIndependentAutoTableClearTasks the shop's stored tasks and three callbacks: one finds a
 * task's current desk through its desk record, one stops and unregisters the task, and one logs a
 * failure. The helper's Boolean is returned unchanged.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger

internal suspend fun cancelForDesk(
    shopId: Long,
    context: Context,
    deskId: Long
): Boolean {
    val token = ShopDataScope.captureToken()
    // Throws IllegalArgumentException unless the captured scope is for shopId, so the task and
    // desk-record reads stay in the token's shop.
    require(token.shopId == shopId)
    val database = CoreDatabaseManager.getDatabase()
    // currentDeskId yields null when the desk record is missing for this shop. cancel re-checks
    // the binding, removes any running job under stableJobKey, cancels it, then deletes the stored
    // task.
    return cancelIndependentAutoTableClearTasks(
        tasks = AutoTableClearTaskStore.read(context, shopId),
        deskId = deskId,
        currentDeskId = { task ->
            database.deskRecordDao().getById(task.deskRecordId, shopId)?.deskId
        },
        cancel = { task ->
            ShopDataScope.requirePublishedBinding(token)
            val running = AutoTableClearCoordinator.jobs.remove(task.stableJobKey())
            running?.job?.cancel()
            AutoTableClearTaskStore.remove(context, task)
        },
        failed = { task, throwable ->
            CoreLogger.e(
                "AutoTableClear",
                "清台任务取消失败 task=$task token=$token",
                throwable
            )
        }
    )
}
