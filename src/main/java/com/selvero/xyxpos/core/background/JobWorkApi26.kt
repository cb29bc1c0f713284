/*
 * Hands one work Intent to JobScheduler as a JobWorkItem under a job for the given component and
 * id. The zero override deadline lets it run without delay. A missing scheduler or a non-success
 * enqueue result throws IllegalStateException.
 */
package com.selvero.xyxpos.core.background

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent

internal object JobWorkApi26 {
    fun enqueue(
        context: Context,
        component: ComponentName,
        jobId: Int,
        work: Intent,
    ) {
        val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
            ?: error("系统任务调度器不可用 component=${component.className} jobId=$jobId")
        val result = scheduler.enqueue(
            JobInfo.Builder(jobId, component)
                .setOverrideDeadline(0L)
                .build(),
            JobWorkItem(Intent(work)),
        )
        check(result == JobScheduler.RESULT_SUCCESS) {
            "系统未接收后台任务 component=${component.className} jobId=$jobId result=$result"
        }
    }
}
