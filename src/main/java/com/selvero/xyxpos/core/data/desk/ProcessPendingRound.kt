/*
 * Runs one reporting round for a single shop's pending desk status tasks, then reports each task
 * concurrently. The round ends early if there is no application context, the device is not the
 * host provider, or the backend cannot be used. Tasks are loaded from the shop's preferences, and
 * whether decoding failed decides if the shop's round budget is marked failed or reset. The shop
 * token is checked before loading, after loading and after all tasks finish.
 */
package com.selvero.xyxpos.core.data.desk

import android.content.Context
import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreOnlineCapability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/** 处理一批待提交桌台状态，并按队列读取是否失败更新后续重试预算。 */
internal suspend fun processPendingRound(
    processingShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase
) {
    CoreDatabaseManager.awaitInitialized()
    ShopDataScope.requireUnchanged(processingShopToken)

    // Without a stored context no queue preferences can be opened, so the round ends quietly.
    val applicationContext = DeskStatusReportQueue.applicationContext ?: return
    val processingShopId = processingShopToken.shopId
    // A missing host provider counts as not being the host.
    val isHostDevice = OrderSyncBridge.isHostProvider?.invoke() == true
    if (!isHostDevice) {
        return
    }

    if (!CoreOnlineCapability.canUseBackend()) {
        return
    }

    val queuePreferences = DeskStatusReportQueue.preferences(applicationContext, processingShopId)
    // Set only by the loadTasks callback on a decode failure, while tasks still holds whatever was
    // returned.
    var queueDecodeFailed = false
    val tasks = DeskStatusReportQueue.loadTasks(queuePreferences, processingShopId) {
        queueDecodeFailed = true
    }
    ShopDataScope.requireUnchanged(processingShopToken)
    if (queueDecodeFailed) {
        // The failure is recorded only under the published binding for this token, and a retry is
        // scheduled only if it was accepted and the backend is still usable.
        val accepted = ShopDataScope.withPublishedBinding(processingShopToken) {
            DeskStatusReportQueue.roundBudget.failed(
                processingShopId,
                0L,
                true
            )
        }
        if (accepted && CoreOnlineCapability.canUseBackend()) {
            DeskStatusReportQueue.scheduleRetry()
        }
    } else {
        DeskStatusReportQueue.roundBudget.reset(processingShopId, 0L)
    }
    DeskStatusReportQueue.refreshPendingTasksForBinding(applicationContext, processingShopToken)
    // supervisorScope waits for every launched task, and one failing task does not cancel the
    // others.
    supervisorScope {
        processPendingTasks(
            tasks,
            database,
            processingShopToken,
            queuePreferences,
            applicationContext
        )
    }
    ShopDataScope.requireUnchanged(processingShopToken)
}

/**
 * Reports each task in its own child of this scope, under a claim on its desk, so overlapping
 * rounds never report one desk at the same time. A claim requested while the desk was held
 * schedules another round once it is released.
 */
internal fun CoroutineScope.processPendingTasks(
    tasks: List<DeskStatusPendingTask>,
    database: CoreRoomDatabase,
    processingShopToken: ShopDataScopeToken,
    queuePreferences: SharedPreferences,
    applicationContext: Context
) {
    tasks.forEach { task ->
        val claim = DeskStatusReportQueue.processingClaims.claim(
            database,
            processingShopToken,
            task.deskId
        ) ?: return@forEach
        // Tasks whose desk claim comes back null are skipped this round.
        launch {
            try {
                DeskStatusReportQueue.processTask(database, processingShopToken, queuePreferences, task)
            } finally {
                if (DeskStatusReportQueue.processingClaims.release(claim)) {
                    DeskStatusReportQueue.refreshPendingTasks(applicationContext, processingShopToken.shopId)
                    DeskStatusReportQueue.scheduleProcess()
                }
            }
        }
    }
}
