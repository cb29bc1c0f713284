package com.selvero.xyxpos.pos.member

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.payment.PayStatus
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.member.MemberRechargeSuccessUiState
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

// Top-level helpers of the member recharge dialog: simple state readers and writers, the routine
// that reports a successful recharge and refreshes the member page, the clearing of QRIS state,
// and the completion of a scan recharge.
private fun MutableState<Boolean>.getDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setDialogVisible(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.getSubmitting(): Boolean = value

private fun MutableState<Boolean>.setSubmitting(value: Boolean) {
    this.value = value
}

private fun MutableState<String>.getAmountInput(): String = value

private fun MutableState<String>.getCodeInput(): String = value

private fun MutableState<Long?>.getSelectedMemberId(): Long? = value

private fun MutableState<Boolean>.getProcessing(): Boolean = value

private fun MutableState<Boolean>.setProcessing(value: Boolean) {
    this.value = value
}

private fun MutableState<MemberRechargeSuccessUiState?>.getSuccessState(): MemberRechargeSuccessUiState? = value

private fun MutableState<MemberRechargeCompletion?>.getCompletion(): MemberRechargeCompletion? = value

private fun MutableState<OrderQrisPaymentDialogUiState?>.getQrisState(): OrderQrisPaymentDialogUiState? = value

private fun MutableState<RemotePaymentResult?>.getPaymentResult(): RemotePaymentResult? = value

private fun MutableState<MemberRechargeOrigin?>.getOrigin(): MemberRechargeOrigin? = value

private fun MutableState<String>.getNoteInput(): String = value

private fun MutableState<Long>.getAmountCents(): Long = value

private fun MutableState<Long>.setAmountCents(value: Long) {
    this.value = value
}

private fun MutableState<MemberRechargePaymentSnapshot?>.getPaymentSnapshot(): MemberRechargePaymentSnapshot? = value

private fun MutableState<Boolean>.getConfirmed(): Boolean = value

private fun MutableState<Boolean>.setConfirmed(value: Boolean) {
    this.value = value
}

private fun showRechargeSuccess(
    completion: MemberRechargeCompletion,
    context: Context,
    completionState: MutableState<MemberRechargeCompletion?>,
    successState: MutableState<MemberRechargeSuccessUiState?>,
    active: AtomicBoolean,
    onRefresh: () -> Unit,
) {
    val origin = completion.origin
    val payment = completion.payment
    ShopDataScope.requireUnchanged(origin.token)
    // Both checks run before any state is written. The payment must have an id, be PAID, and
    // belong to the origin's shop.
    require(payment.id != null && payment.payStatus == PayStatus.PAID && payment.shopId == origin.token.shopId)
    // A second completion for the same payment id returns here, so the success state is set and
    // follow-ups are launched only once per payment.
    if (completionState.getCompletion()?.payment?.id == payment.id) return
    completionState.setCompletion(completion)
    successState.setSuccessState(completion.toUiState())
    try {
        onRefresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        CoreLogger.e("mMember", "充值已成功，会员页面刷新通知失败 completion=$completion", e)
    }
    MemberRechargeFollowUps.launch(context.applicationContext, completion) { posted ->
        if (active.get() && completionState.getCompletion() === completion && ShopDataScope.captureTokenOrNull() == origin.token) {
            successState.setSuccessState(completion.toUiState(posted))
        }
    }
}

private fun clearQrisState(
    qrisState: MutableState<OrderQrisPaymentDialogUiState?>,
    paymentResultState: MutableState<RemotePaymentResult?>,
    originState: MutableState<MemberRechargeOrigin?>,
) {
    qrisState.setQrisState(null)
    paymentResultState.setPaymentResult(null)
    originState.setOrigin(null)
}

private fun completeScanRecharge(
    originState: MutableState<MemberRechargeOrigin?>,
    result: RemotePaymentResult,
): MemberRechargeCompletion {
    // Throws IllegalArgumentException if the origin was already cleared, for example by
    // clearQrisState.
    val origin = requireNotNull(originState.getOrigin())
    // Status is forced to PAID, which the check in showRechargeSuccess requires. All other fields
    // come from the result.
    val payment = result.copy(payStatus = PayStatus.PAID)
    return MemberRechargeCompletion(origin = origin, payment = payment)
}
