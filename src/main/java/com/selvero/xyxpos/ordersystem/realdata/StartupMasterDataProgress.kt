/*
 * Tracks finished startup master-data tasks per revision, which advances each time observe sees a
 * different source. Callers take the revision from observe, pass it to pending to get the tasks
 * still to run and to complete when one finishes; each method is synchronized and calls validate
 * first.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import java.util.concurrent.CancellationException

/**
 * 启动期主数据下载进度。
 *
 * 同一来源、同一代次内已完成的任务不会再出现在 [pending] 的结果中。
 */
public class StartupMasterDataProgress {
    private var source: MasterDataRefreshWorkScope? = null

    private var revision: Long = 0L

    private val completed = mutableSetOf<RealDataSyncTask>()

    /**
     * 绑定主数据启动来源。
     *
     * 来源未变化时不推进 [revision]；来源变化时推进代次并清空已完成任务。
     */
    @Synchronized
    public fun observe(
        nextSource: MasterDataRefreshWorkScope,
        validate: () -> Unit
    ): Long {
        validate()
        if (source != nextSource) {
            source = nextSource
            revision += 1L
            completed.clear()
        }
        return revision
    }

    @Synchronized
    public fun pending(
        attempt: Long,
        tasks: List<RealDataSyncTask>,
        validate: () -> Unit
    ): List<RealDataSyncTask> {
        validate()
        // A stale attempt, for example 1 after a source switch raised the revision to 2, cancels
        // the caller.
        if (attempt != revision) {
            throw CancellationException(
                "主数据启动基线已失效 expected=$attempt current=$revision source=$source"
            )
        }
        return tasks.filterNot { it in completed }
    }

    @Synchronized
    public fun complete(
        attempt: Long,
        task: RealDataSyncTask,
        validate: () -> Unit
    ) {
        validate()
        // Completions from a stale attempt are dropped.
        if (attempt == revision) {
            completed += task
        }
    }
}
