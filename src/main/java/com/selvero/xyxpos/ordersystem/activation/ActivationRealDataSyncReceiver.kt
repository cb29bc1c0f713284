/*
 * Receives progress broadcasts for one sync request. Intents are dropped unless this is still the
 * activity's current receiver and the request id extra matches. The refresh origin is revalidated
 * before the stage extra is routed to the matching reducer on the activity.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

internal class ActivationRealDataSyncReceiver(
    private val activity: ActivationActivity,
    private val requestId: String,
    private val origin: MasterDataRefreshOrigin
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) return
        if (activity.realDataSyncReceiver !== this) return
        if (intent.getStringExtra("extra_request_id") != requestId) return
        try {
            origin.validate()
        } catch (error: Exception) {
            CoreLogger.e(
                "ActivationActivity",
                "激活资料结果原来源失效 requestId=$requestId origin=${origin.request.token}",
                error
            )
            activity.clearRealDataSyncReceiver()
            activity.showRealDataSyncFailedState(
                activity.getString(CoreR.string.activation_sync_failed_message)
            )
            return
        }
        // Missing or unknown stage values match no branch and are ignored.
        when (intent.getStringExtra("extra_stage")) {
            "started" -> activity.reduceRealDataSyncStarted(intent)
            "task_result" -> activity.reduceRealDataSyncTaskResult(intent)
            "finished" -> activity.reduceRealDataSyncFinished(intent)
        }
    }
}
