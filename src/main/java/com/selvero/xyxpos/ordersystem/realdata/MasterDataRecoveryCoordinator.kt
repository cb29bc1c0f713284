/*
 * Dispatches a master-data refresh according to the device's published sync role, doing the work
 * on the IO dispatcher. Each entry point captures a MasterDataRefreshOrigin first and validates it
 * again around the work, so a role change mid-flight ends the call with a CancellationException.
 * Dining-queue devices get an empty result and no work is done. Hosts and ad displays enqueue the
 * refresh through RealDataSyncService, while other devices ask OrderSyncTaskService to refresh
 * from the master and require every target to succeed. recoverOnNetwork returns quietly when no
 * usable role is published, whereas requestLatest and requestTaskRefresh throw in that case.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Context

import com.selvero.xyxpos.core.data.order.CoreBusinessMessageDispatchResult
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MasterDataRecoveryCoordinator {
    private const val TAG = "MasterDataRecovery"

    suspend fun recoverOnNetwork(context: Context, reason: String) {
        // Stops before any role is read if the caller is already cancelled.
        currentCoroutineContext().ensureActive()
        val origin = MasterDataRefreshOrigin.capturePublished(currentCoroutineContext())
        // With no published, ready role, this entry point only logs the reason and returns,
        // leaving recovery for a later call.
        if (origin == null) {
            CoreLogger.i("MasterDataRecovery", "master_data_recovery deferred until published role reason=$reason")
            return
        }
        requestCapturedLatest(context, reason, origin)
    }

    suspend fun requestTaskRefresh(
        context: Context,
        tasks: List<RealDataSyncTask>,
        trigger: String,
    ): CoreBusinessMessageDispatchResult {
        val origin = MasterDataRefreshOrigin.capture(currentCoroutineContext())
        // DINING_QUEUE devices skip the refresh entirely, and this check runs before the IO
        // switch, so nothing is enqueued.
        if (origin.role.localProfile.deviceType == SyncDeviceType.DINING_QUEUE) return emptyResult()
        // The tasks are copied so that later changes to the caller's list do not reach the IO
        // block.
        val taskSnapshot = tasks.toList()
        return withContext(Dispatchers.IO) { enqueue(context, taskSnapshot, trigger, origin) }
    }

    suspend fun requestLatest(
        context: Context,
        reason: String,
    ): CoreBusinessMessageDispatchResult {
        val origin = MasterDataRefreshOrigin.capture(currentCoroutineContext())
        return requestCapturedLatest(context, reason, origin)
    }

    internal suspend fun requestCapturedLatest(
        context: Context,
        reason: String,
        origin: MasterDataRefreshOrigin,
    ): CoreBusinessMessageDispatchResult {
        return withContext(Dispatchers.IO) {
            // The origin is checked again on the IO thread, because the role may have changed
            // between capture and dispatch.
            origin.validate()
            if (origin.role.localProfile.deviceType == SyncDeviceType.DINING_QUEUE) return@withContext emptyResult()
            CoreLogger.i(
                "MasterDataRecovery",
                "master_data_recovery reason=$reason token=${origin.request.token} isHost=${origin.isHost}",
            )
            // Hosts and AD_DISPLAY devices enqueue locally with an empty task list instead of
            // pulling from a master, and startup reasons are passed on as the trigger
            // "role_aware_recovery".
            if (origin.isHost || origin.role.localProfile.deviceType == SyncDeviceType.AD_DISPLAY) {
                val result = enqueue(
                    context,
                    emptyList(),
                    if (isStartupMasterDataRecovery(reason)) "role_aware_recovery" else reason,
                    origin,
                )
                // The origin is checked again after enqueueing, so a role change during the
                // enqueue throws instead of returning success.
                origin.validate()
                return@withContext result
            }
            // The boolean argument is false for startup recovery reasons and true for any other
            // reason.
            val result = OrderSyncTaskService.refreshAuthoritativeDatabaseFromMasterNow(
                !isStartupMasterDataRecovery(reason),
                origin.request,
            )
            // Any failed target throws IllegalStateException, so callers never receive a partly
            // successful result.
            check(result.isAllSuccess()) {
                "主数据副本刷新未完成 reason=$reason token=${origin.request.token} result=$result"
            }
            // The sync result's fields are copied into a business dispatch result, and the origin
            // is validated once more before returning.
            CoreBusinessMessageDispatchResult(
                messageId = result.messageId,
                targetSns = result.targetSns,
                successSns = result.successSns,
                failedSns = result.failedSns,
            ).also { origin.validate() }
        }
    }

    private suspend fun requestHostAdvertisements(): CoreBusinessMessageDispatchResult {
        val result = OrderSyncTaskService.requestHostAdvertisementNow()
        return CoreBusinessMessageDispatchResult(
            messageId = result.messageId,
            targetSns = result.targetSns,
            successSns = result.successSns,
            failedSns = result.failedSns,
        )
    }

    /**
     * This is not a suspend function and blocks its thread, which is why both callers run it
     * inside withContext(Dispatchers.IO).
     */
    private fun enqueue(
        context: Context,
        tasks: List<RealDataSyncTask>,
        trigger: String,
        origin: MasterDataRefreshOrigin,
    ): CoreBusinessMessageDispatchResult {
        origin.validate()
        val applicationContext = context.applicationContext
        origin.validate()
        val accepted = RealDataSyncService
            .enqueueCaptured(applicationContext, tasks, trigger, origin).also { origin.validate() }
        // A false return from enqueueCaptured becomes an IllegalStateException, and on success the
        // caller gets emptyResult.
        check(accepted) {
            "主数据刷新未被系统接收 trigger=$trigger tasks=$tasks token=${origin.request.token}"
        }
        return emptyResult()
    }

    /**
     * Empty messageId and empty Sns lists, returned whenever no message result is available to
     * report.
     */
    private fun emptyResult(): CoreBusinessMessageDispatchResult {
        return CoreBusinessMessageDispatchResult(
            messageId = "",
            targetSns = emptyList(),
            successSns = emptyList(),
            failedSns = emptyList(),
        )
    }
}
