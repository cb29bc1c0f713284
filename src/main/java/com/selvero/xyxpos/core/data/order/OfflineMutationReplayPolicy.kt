/*
 * Replays entries in list order against a growing list of held plans, so an entry can only be held
 * by plans that come before it.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException

/**
 * 逐条重放离线写操作：与本轮已跳过或提交失败的计划冲突的条目会被跳过
 * 并加入保留集；互不冲突的条目照常提交，单条失败不会阻塞后续独立条目。
 */
internal inline fun <T> replayIndependentOfflineMutations(
    entries: List<T>,
    journal: (T) -> MutationSqlPlan,
    submit: (T) -> Unit,
    failed: (T, Exception) -> Unit,
) {
    val held = mutableListOf<MutationSqlPlan>()
    entries.forEach { entry ->
        val entityPlan = journal(entry)
        // Skipped plans join held as well, so conflicts chain. If A fails, B overlaps A, and C
        // overlaps only B, then all three are held.
        if (held.any { ConfirmedMutationConflictPolicy.overlaps(entityPlan, it) }) {
            held += entityPlan
            return@forEach
        }
        try {
            submit(entry)
        } catch (failure: Exception) {
            // Cancellation is rethrown instead of reported, which ends the whole replay.
            if (failure is CancellationException) throw failure
            held += entityPlan
            failed(entry, failure)
        }
    }
}
