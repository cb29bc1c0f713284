/*
 * Passes the named steps to SyncFailureIsolation.collectSuspending, reports each failure with its
 * step name, and returns true only if every step completed.
 */
package com.selvero.xyxpos.core.data.sync

/**
 * 多业务线协同恢复中，每条业务线只隔离自身失败，同时让其他已启动工作继续完成。
 */
internal suspend fun runIndependentRecoverySteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    failed: (String, Exception) -> Unit
): Boolean {
    val completed = SyncFailureIsolation.collectSuspending(
        items = steps,
        failed = { step, failure -> failed(step.first, failure) },
        apply = { it.second() }
    )
    return completed.size == steps.size
}
