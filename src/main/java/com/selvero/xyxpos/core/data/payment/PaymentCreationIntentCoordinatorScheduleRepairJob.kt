/*
 * Runs one repair action under a watcher. run launches a child coroutine that cancels the scope's
 * job once the shop binding generation changes, checks that the binding is published, and runs the
 * action. The watcher is always cancelled afterwards, even when the action throws.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 校验 published 绑定后执行修复动作；执行期间由监视协程跟踪所在任务，结束时取消监视。 */
internal class PaymentCreationIntentCoordinatorScheduleRepairJob(
    private val key: PaymentCreationIntentCoordinator.RemoteBoundRiskHoldKey,
    private val action: suspend () -> Unit,
) {
    suspend fun run(scope: CoroutineScope) {
        // The scope must carry a Job; that job, not the watcher, is what gets cancelled on a
        // generation change.
        val repairScope = checkNotNull(scope.coroutineContext[Job])
        val repairWatcher = scope.launch {
            PaymentCreationIntentCoordinator.scheduleRepairWatcher(repairScope, key)
        }
        try {
            ShopDataScope.requirePublishedBinding(key.token)
            action()
        } finally {
            repairWatcher.cancel()
        }
    }
}
