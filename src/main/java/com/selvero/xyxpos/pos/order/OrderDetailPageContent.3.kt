package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleCoroutineScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSettlementDiscount
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderMoveDeskUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState
import com.selvero.xyxpos.pos.bean.order.OrderRefundMethod
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Readers and writers for the order detail page's composable state.
private fun readString2(state: MutableState<String?>): String? = state.value

private fun readLong5(state: MutableState<Long?>): Long? = state.value

private fun readString8(state: MutableState<String?>): String? = state.value

private fun readLong11(state: MutableState<Long?>): Long? = state.value

private fun readLong15(state: MutableState<Long?>): Long? = state.value

private fun readString18(state: MutableState<String?>): String? = state.value

fun readInt21(state: MutableState<Int>): Int = state.value

fun writeInt22(state: MutableState<Int>, value: Int) {
    state.value = value
}

fun readStartOrderDiningType24(state: MutableState<StartOrderDiningType?>): StartOrderDiningType? = state.value

fun readLong27(state: MutableState<Long?>): Long? = state.value

private fun readShopPayChannel30(state: MutableState<ShopPayChannelEntity?>): ShopPayChannelEntity? = state.value

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShopPayChannel36(state: MutableState<ShopPayChannelEntity?>): ShopPayChannelEntity? = state.value

private fun readBoolean39(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean42(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean43(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean45(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean48(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean49(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBigDecimal51(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readQrisDialog54(state: MutableState<OrderQrisPaymentDialogUiState?>): OrderQrisPaymentDialogUiState? = state.value

fun readPaymentChannelSnapshot57(state: MutableState<OrderPaymentChannelSnapshot?>): OrderPaymentChannelSnapshot? = state.value

fun readRemotePaymentResult60(state: MutableState<RemotePaymentResult?>): RemotePaymentResult? = state.value

fun readLong63(state: MutableState<Long?>): Long? = state.value

fun readLong66(state: MutableState<Long?>): Long? = state.value

fun readBigDecimal69(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readBigDecimal72(state: MutableState<BigDecimal?>): BigDecimal? = state.value

fun readLong75(state: MutableState<Long?>): Long? = state.value

private fun readString78(state: MutableState<String?>): String? = state.value

private fun readReceivedPayment82(state: MutableState<OrderReceivedPaymentUiState?>): OrderReceivedPaymentUiState? = state.value

private fun readBoolean85(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean86(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRefundMethod88(state: MutableState<OrderRefundMethod?>): OrderRefundMethod? = state.value

private fun readString91(state: MutableState<String?>): String? = state.value

private fun readBoolean94(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean95(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean97(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean98(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readSettlementDiscount100(state: MutableState<OrderSettlementDiscount?>): OrderSettlementDiscount? = state.value

fun readDiscountMap103(state: MutableState<Map<Long, BigDecimal>>): Map<Long, BigDecimal> = state.value

private fun readBoolean112(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean113(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean115(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean116(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean118(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean121(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean122(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean124(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean125(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean127(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean128(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMoveDeskList130(state: MutableState<List<OrderMoveDeskUiState>>): List<OrderMoveDeskUiState> = state.value

private fun readBoolean133(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean134(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean136(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean137(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean139(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean140(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong142(state: MutableState<Long?>): Long? = state.value

private fun readEditMode145(state: MutableState<OrderActionEditMode?>): OrderActionEditMode? = state.value

private fun readBoolean148(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean149(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean151(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean152(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean154(state: MutableState<Boolean>): Boolean = state.value

fun writeBoolean155(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong157(state: MutableState<Long?>): Long? = state.value

private fun readString160(state: MutableState<String?>): String? = state.value

private fun readDishState163(state: MutableState<OrderDishUiState?>): OrderDishUiState? = state.value

private fun readString166(state: MutableState<String?>): String? = state.value

private fun readInt169(state: MutableState<Int?>): Int? = state.value

private fun readLong172(state: MutableState<Long?>): Long? = state.value

private fun readLong175(state: MutableState<Long?>): Long? = state.value

/**
 * 订单号存在且就餐方式有变化时，才异步切换当前订单的就餐方式。
 */
private fun onQuickOrderDiningTypeChange(
    orderId: Long?,
    scope: CoroutineScope,
    diningTypeState: MutableState<StartOrderDiningType?>,
    params: OrderDetailPageParams,
    context: Context,
    diningType: StartOrderDiningType
): Unit {
    // The order id is checked first. A null id means no task is launched, even if the dining type
    // changed. Picking the type that is already current also launches nothing. This function never
    // writes diningTypeState, so repeated calls compare against the same stored value until
    // something updates it. Each differing call made before that point launches its own task.
    if (orderId != null && diningType != readStartOrderDiningType24(diningTypeState)) {
        // The task gets the state holder itself rather than a copy of its value, so the task sees
        // whatever value the holder has when it runs.
        launchIsolated(scope, block = quickOrderDiningTypeChangeTask(orderId, diningType, params, context, diningTypeState))
    }
}

private fun readLong181(state: MutableState<Long?>): Long? = state.value

/**
 * 通知外部登记的支付完成回调，回调异常时记录日志。
 */
fun notifyPaymentCompleted(params: OrderDetailPageParams, orderId: Long, paymentId: Long? = null) {
    // If no onPaymentCompleted callback is registered, the safe call does nothing and nothing is
    // logged.
    runCatching { params.onPaymentCompleted?.invoke(orderId) }
        .onFailure {
            // runCatching also catches coroutine cancellation, because kotlinx's
            // CancellationException is this same java.util.concurrent type. Rethrowing it lets the
            // surrounding coroutine cancel normally instead of logging cancellation as a failed
            // callback.
            if (it is CancellationException) throw it
            // Any other failure is only logged and never reaches the caller. paymentId appears
            // only in this message, so passing null just prints "null" here.
            CoreLogger.e("mPayment", "支付已完成但页面刷新回调失败 orderId=$orderId paymentId=$paymentId", it)
        }
}

/**
 * 有订单号且结算未在处理中时，先标记处理中，再异步执行结算操作。
 */
private fun onSettlementSummaryAction(
    params: OrderDetailPageParams,
    scope: CoroutineScope,
    processingState: MutableState<Boolean>,
    context: Context,
    lifecycleScope: LifecycleCoroutineScope,
    amount: BigDecimal,
    summary: OrderSettlementSummary,
    amountState: MutableState<BigDecimal>,
    primaryFlagState: MutableState<Boolean>,
    secondaryFlagState: MutableState<Boolean>,
    dialogState: OrderSettlementDialogState,
    actionFlag: Boolean,
    actionAmount: BigDecimal
): Unit {
    // Without an order id, the function returns before the processing flag is read or set, so the
    // flag keeps its previous value.
    val orderId = params.pageState.orderId ?: return
    // The read and the write are two separate steps, not one atomic operation. The guard only
    // holds when all calls arrive on the same thread.
    if (!readBoolean48(processingState)) {
        // The flag is set before launching, so a second call made while this one is still pending
        // fails the check above and starts no duplicate task. Nothing in this function clears it.
        // processingState is handed to the task, and the flag stays true until something writes
        // false.
        writeBoolean49(processingState, true)
        // The same processingState is passed in that was set to true just above. amount and
        // actionAmount are separate arguments and go into the task at different positions, so
        // their order here must match the task's parameter list.
        launchIsolated(scope, block = summaryActionTask(params, orderId, context, lifecycleScope, actionAmount, amount, summary, amountState, primaryFlagState, secondaryFlagState, dialogState, actionFlag, processingState))
    }
}
