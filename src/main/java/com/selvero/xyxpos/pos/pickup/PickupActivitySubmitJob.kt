/*
 * Submits one pickup command for an order and reports the result on the activity. It calls the
 * runtime's submit function. On success it drops the pending intent key and shows a success notice
 * that includes the order's display number. Failures other than cancellation go to activity.fail.
 * In every case the order's submitting mark is cleared and the page's busy orders are refreshed.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.displayNumber
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import java.util.concurrent.CancellationException

internal class PickupActivitySubmitJob(private val command: PickupCommand, private val activity: PickupActivity, private val key: Pair<Long, PickupAction>, private val action: PickupAction, private val order: PickupOrder) {
    suspend fun execute() {
        try {
                // If the submit function is unset, requireNotNull throws IllegalArgumentException,
                // which the Exception branch passes to activity.fail.
                val submit = requireNotNull(PickupRuntime.submit)
                submit(command)
                // The intent key is removed only after submit returns without throwing, so a
                // failed or cancelled submit keeps its key.
                activity.intents.remove(key)
                CoreProminentNoticeManager.showSuccess(
                    activity.getString(
                        when (action) {
                            PickupAction.CALL -> R.string.pickup_call_success
                            PickupAction.COLLECT -> R.string.pickup_collect_success
                            PickupAction.UNDO_COLLECT -> R.string.pickup_restore_success
                            PickupAction.READY -> R.string.pickup_ready_success
                        },
                        order.displayNumber,
                    ),
                )
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of being reported as a
                // failure; the finally block still runs.
                throw cause
            } catch (cause: Exception) {
                activity.fail(cause)
            } finally {
                // 无论成功、失败或取消，都清除该订单的提交中标记
                activity.submitting.remove(order.orderId)
                // toSet takes a snapshot, so the page state does not share the mutable submitting
                // collection.
                activity.page = activity.page.copy(busyOrders = activity.submitting.toSet())
            }
    }
}
