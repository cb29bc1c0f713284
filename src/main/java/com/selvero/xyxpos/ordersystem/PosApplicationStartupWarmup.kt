/*
 * Runs the background part of startup. It waits for startup preparation, opens the database, then,
 * unless the device has a fixed purpose, warms permission, staff, business-snapshot and
 * table-clear state in that order. A database failure is logged, reported as possible low storage,
 * and ends the warmup. Each later step logs its own failure and lets the next step run. Every
 * catch rethrows CancellationException, so cancelling the caller still stops the warmup.
 */
package com.selvero.xyxpos.ordersystem

import android.os.SystemClock
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.AutoTableClearCoordinator
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun PosApplication.warmUpStartupCaches(scope: CoroutineScope) {
    CoreCacheWarmupCoordinator.awaitStartupPreparation()

    val databaseStartMs = SystemClock.elapsedRealtime()
    // Init and the database read share one runCatching, so a throw from either lands in the same
    // failure path.
    val database = runCatching {
        CoreDatabaseManager.init(this)
        CoreDatabaseManager.database
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("AppStartupTrace", "database background init failed", error)
        CoreStorageSpaceMonitor.notifyLowSpace(this, "database_background_init", error)
        // Returns from the whole warmup, so no cache step runs without a database.
        return
    }
    CoreLogger.perf(
        "AppStartupTrace",
        "database_ready cost=${SystemClock.elapsedRealtime() - databaseStartMs}ms"
    )

    // Fixed-purpose devices skip the business cache warmup.
    if (fixedAppDevicePurpose != null) return

    PosRolePermissionRepository.startLocalCache()
    attempt("local isHost permission warmup failed") {
        PosRolePermissionRepository.initializeFromDatabase()
    }

    attempt("login staff priority warmup failed") {
        PosStaffSession.ensureLoginStaffAccountsReady()
    }

    runCatching {
        CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(database)
    }.onSuccess {
        CoreLogger.i(
            "AppStartupTrace",
            "local business snapshot published shopId=${ShopInfoManager.peekShopInfo()?.id} " +
                "staffCount=${PosStaffSession.getLoginStaffAccounts().size}"
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("AppStartupTrace", "local business snapshot publish failed", error)
    }

    runCatching {
        AutoTableClearCoordinator.resumePendingTasks(this)
    }.onFailure { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("AppStartupTrace", "auto table clear task recovery failed", error)
    }
}

/**
 * Runs block and returns its value, or logs the message and returns null when it throws, while
 * still letting cancellation propagate.
 */
private suspend inline fun <T> attempt(message: String, block: () -> T): T? {
    return runCatching { block() }.getOrElse { error ->
        if (error is CancellationException) throw error
        CoreLogger.e("AppStartupTrace", message, error)
        null
    }
}
