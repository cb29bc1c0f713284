package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import android.os.SystemClock
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin
import com.selvero.xyxpos.ordersystem.realdata.RealDataSyncService

/**
 * Why a business-data sync is requested; each value names the trigger string that
 * RealDataSyncService carries in its progress broadcasts.
 */
enum class BusinessDataSyncTriggerType(val trigger: String) {
    ACTIVATION_SYNC(RealDataSyncService.TRIGGER_ACTIVATION)
}

/**
 * Hands business-data syncs to RealDataSyncService. Its progress comes back as the
 * "com.selvero.xyxpos.action.REAL_DATA_SYNC" broadcast under the batch id given here as request id,
 * which ActivationRealDataSyncReceiver reads.
 */
object BusinessDataSyncManager {
    private const val TAG = "BusinessDataSyncManager"

    /**
     * Enqueues one sync run under [batchId] for [origin]. A shop-scoped run asks for the store
     * tasks only; otherwise every default task runs. A manual refresh is sent with the manual
     * trigger. Throws IllegalStateException when the service does not accept the work.
     */
    fun enqueueRealSync(
        context: Context,
        triggerType: BusinessDataSyncTriggerType,
        shopScoped: Boolean,
        batchId: String,
        origin: MasterDataRefreshOrigin,
        startedElapsedMs: Long,
        manualRefresh: Boolean
    ) {
        val tasks = if (shopScoped) RealDataSyncTask.manualStoreTasks else emptyList()
        val trigger = if (manualRefresh) RealDataSyncService.TRIGGER_MANUAL else triggerType.trigger
        val accepted = RealDataSyncService.enqueueCaptured(context, tasks, trigger, origin, batchId)
        CoreLogger.i(
            TAG,
            "enqueue real data sync batchId=$batchId trigger=$trigger accepted=$accepted " +
                "cost=${SystemClock.elapsedRealtime() - startedElapsedMs}ms"
        )
        check(accepted) { "real data sync not accepted batchId=$batchId trigger=$trigger" }
    }
}
