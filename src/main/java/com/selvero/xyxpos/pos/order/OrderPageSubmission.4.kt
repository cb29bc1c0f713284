package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.pos.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Clears every held order on the IO dispatcher; a failure is reported through the notice
// and yields false.
suspend fun clearAllHoldOrdersSafely(
    context: Context,
    repository: LocalTableOrderRepository
): Boolean {
    return orderActionWithNotice(
        context,
        "清空挂单",
        R.string.pos_failed_to_clear_held_orders_try_again
    ) {
        withContext(Dispatchers.IO) {
            repository.clearAllHoldOrders()
        }
        true
    }.getOrDefault(false)
}

/**
 * Picks the stage a retrieved order reopens at, from its stored status and order type.
 */
fun OrderInfoEntity.toRetrievedOrderWorkflowStage(): OrderWorkflowStage {
    val status = OrderLifecycleStatus.fromStorageValue(orderStatus)
    val isPrepaidTakeoutLike = OrderType.fromValue(orderType) in setOf(
        OrderType.NO_TABLE_IN,
        OrderType.TAKE_OUT
    )
    val isPrePaymentStage = status in setOf(
        OrderLifecycleStatus.INIT,
        OrderLifecycleStatus.PAY
    )
    // Unpaid no-table and take-out orders resume directly at checkout.
    if (isPrepaidTakeoutLike && isPrePaymentStage) {
        // For these order types this only changes INIT, which would otherwise reopen at INIT; PAY
        // reaches CHECKOUT either way.
        return OrderWorkflowStage.CHECKOUT
    }
    // As an expression, this when must cover every status, so a new status needs a stage mapping
    // here.
    return when (status) {
        OrderLifecycleStatus.INIT -> OrderWorkflowStage.INIT
        OrderLifecycleStatus.PAY -> OrderWorkflowStage.CHECKOUT
        OrderLifecycleStatus.SETTLE -> OrderWorkflowStage.SETTLE
        OrderLifecycleStatus.REFUSE -> OrderWorkflowStage.REFUSE
        OrderLifecycleStatus.CANCEL -> OrderWorkflowStage.CANCEL
        OrderLifecycleStatus.RETURN -> OrderWorkflowStage.RETURN
        OrderLifecycleStatus.VOID -> OrderWorkflowStage.VOID
    }
}
