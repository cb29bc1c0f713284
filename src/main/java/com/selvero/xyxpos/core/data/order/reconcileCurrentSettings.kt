/*
 * Re-applies the shop's auto table clear setting in a fixed order. It first cancels running jobs,
 * then drops persisted tasks when a reset is requested or the feature is off. After that, and only
 * on the host device, it schedules clears for desks awaiting cleaning and starts every stored task
 * for the shop.
 */
package com.selvero.xyxpos.core.data.order

import android.content.Context

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

internal suspend fun reconcileCurrentSettings(
    context: Context,
    token: ShopDataScopeToken,
    resetPendingTasks: Boolean
) {
    // Checks the token against the published shop binding before any job or task is touched.
    ShopDataScope.requirePublishedBinding(token)
    // Jobs are cancelled even when persisted tasks are kept, so none stay bound to the old
    // settings.
    AutoTableClearCoordinator.cancelJobsForShop(token.shopId)
    val database = CoreDatabaseManager.getDatabase()
    val enabled = ShopOrderFlowSettingsStore.read(database, token).autoTableClearEnabled
    // A false result from clearing aborts with IllegalStateException through error(), before the
    // enabled check can return.
    if ((resetPendingTasks || !enabled) && !AutoTableClearCoordinator.clearPersistedTasksForShop(context, token.shopId)) {
        error("Check failed.")
    }
    if (!enabled) return
    // Only the host device reschedules table clearing
    val isHost = OrderSyncBridge.isHostProvider
    // A null provider counts as not host, so the function returns after only cancelling and
    // clearing.
    if (isHost?.invoke() != true) return

    val repository = LocalTableOrderRepository(
        databaseProvider = { database }
    )
    // Only desks whose use status equals TO_BE_CLEANED's remote value are scheduled, and a desk
    // with no record for cleaning is skipped.
    database.deskInfoDao()
        .getAll(token.shopId)
        .filter { it.useStatus == DeskStatusEnum.TO_BE_CLEANED.remoteValue }
        .forEach { desk ->
            runCatching {
                // Each desk runs in its own runCatching, so one failure is logged and the loop
                // continues, while cancellation is rethrown.
                val record = repository.loadDeskRecordForCleaning(desk.id, token)
                val recordId = record?.id
                if (recordId != null) {
                    AutoTableClearCoordinator.scheduleRecord(
                        context = context.applicationContext,
                        database = database,
                        deskRecordId = recordId,
                        expectedShopToken = token
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e("AutoTableClear", "清台恢复失败 desk=$desk token=$token", error)
            }
        }

    // Every task read from the store for this shop is then started against the same token.
    AutoTableClearTaskStore.read(context, token.shopId).forEach { task ->
        AutoTableClearCoordinator.startTask(
            context = context.applicationContext,
            database = database,
            task = task,
            expectedShopToken = token
        )
    }
}
