/*
 * Runs the push and host actions, plus the approvals and master-data refreshes when serving, as
 * named steps through runConcurrentRecoverySteps. Each failure is both reported and added to a
 * shared list, which is checked once that call returns.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.runConcurrentRecoverySteps
import java.util.Collections

/**
 * 主数据变更后的恢复动作。
 *
 * [validate] 在编排动作前校验一次，并在每个动作执行前后各校验一次。
 * 只有 [serving] 时才运行审批和主数据刷新；各动作并发执行，失败逐个交给 [failed]，
 * 全部结束后由 [SyncFailureIsolation] 根据收集到的失败判定是否完整。
 */
public suspend fun runServingMasterChangeActions(
    serving: Boolean,
    validate: () -> Unit,
    reconcilePush: suspend () -> Unit,
    reportHost: suspend () -> Unit,
    refreshApprovals: suspend () -> Unit,
    refreshMasterData: suspend () -> Unit,
    failed: (step: String, error: Exception) -> Unit
) {
    validate()
    val hostActions = listOf<Pair<String, suspend () -> Unit>>(
        "push" to reconcilePush,
        "host" to reportHost
    )
    val realDataActions = if (serving) {
        hostActions + listOf(
            "approvals" to refreshApprovals,
            "masterData" to refreshMasterData
        )
    } else {
        hostActions
    }
    // Synchronized because steps run concurrently and may record failures at the same time.
    val failures = Collections.synchronizedList(mutableListOf<Exception>())
    val steps = realDataActions.map { (name, action) ->
        name to suspend {
            validate()
            // The finally runs the second validate even when the action throws, and an exception
            // from that validate replaces the action's error.
            try {
                action()
            } finally {
                validate()
            }
        }
    }
    runConcurrentRecoverySteps(steps) { name, failure ->
        failures.add(failure)
        failed(name, failure)
    }
    SyncFailureIsolation.requireComplete(failures)
}
