/*
 * Enqueues an Intent as work for a CoreJobIntentService subclass. From Android O it goes straight
 * to JobScheduler through JobWorkApi26; earlier versions use JobIntentService.enqueueWork on a
 * checked context, so a refused service start throws. Any failure other than cancellation is
 * logged with a dump of the Intent from describe, then rethrown to the caller.
 */
package com.selvero.xyxpos.core.background

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.JobIntentService

import com.selvero.xyxpos.core.data.sync.logSyncFailure

import java.util.concurrent.CancellationException

object CoreJobIntentWorkEnqueuer {
    fun enqueue(
        context: Context,
        service: Class<out CoreJobIntentService>,
        jobId: Int,
        work: Intent,
    ) {
        val component = ComponentName(context, service)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobWorkApi26.enqueue(context.applicationContext, component, jobId, work)
            } else {
                val checkedContext = CheckedServiceLaunchContext(context.applicationContext)
                JobIntentService.enqueueWork(checkedContext, component, jobId, work)
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            logSyncFailure(
                "CoreBackgroundWork",
                "系统任务入队失败 component=${component.className} jobId=$jobId",
                "component=${component.flattenToString()} jobId=$jobId${describe(work)}",
                throwable,
            )
            throw throwable
        }
    }

    /**
     * Builds a line with action, data and flags, then one key=value line per extra; with no extras
     * only that first line appears.
     */
    fun describe(work: Intent): String = buildString {
        append(" action=").append(work.action).append(" data=").append(work.dataString)
        append(" flags=").append(work.flags).append('\n')
        val extras = work.extras
        extras?.keySet()?.forEach { key ->
            append(key).append('=').append(extras.get(key)).append('\n')
        }
    }
}
