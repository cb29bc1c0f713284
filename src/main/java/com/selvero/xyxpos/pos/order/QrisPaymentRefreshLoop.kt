/*
 * Drives the countdown in the QRIS payment dialog. Once a second the loop recomputes the seconds
 * left from the payment's creation time and writes them into the dialog state. When time runs out,
 * it hands off to a separate coroutine that resumes the active QRIS payment, and then it ends. The
 * loop and the retry share the same MutableState holders.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.payment.OrderPaymentChannelSnapshot
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.RemotePaymentResult
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Ticks once per second to update the QRIS refresh countdown and starts a refresh when it reaches zero.
internal class QrisPaymentRefreshLoop(
    private val coroutineScope: CoroutineScope,
    private val qrisPaymentDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    private val qrisPaymentCreatedAtMillis: MutableState<Long?>,
    private val context: Context,
    private val qrisPaymentOrderId: MutableState<Long?>,
    private val qrisRemotePayment: MutableState<RemotePaymentResult?>,
    private val params: OrderDetailPageParams,
    private val qrisPaymentChannelSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    private val qrisPaymentDeskId: MutableState<Long?>,
    private val qrisPaymentAmount: MutableState<BigDecimal>,
    private val qrisPaymentChangeAmount: MutableState<BigDecimal>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        while (true) {
            // Each check here ends the loop rather than waiting. A dismissed dialog, another
            // channel or a missing creation time leaves nothing to count down.
            val current = qrisPaymentDialogState.value ?: break
            if (current.channelCode != PaymentChannelCode.QRIS_V1) break
            val createdAtMillis = qrisPaymentCreatedAtMillis.value ?: break
            // While the dialog is loading, confirming, canceling, refreshing or showing a blocking
            // error, the countdown stops and does not restart by itself; a new run of this loop is
            // needed.
            if (
                current.loading ||
                current.confirming ||
                current.canceling ||
                current.refreshing ||
                current.blockingErrorMessage != null
            ) {
                break
            }
            // This is computed from the wall clock on each tick. The shown value therefore follows
            // real elapsed time, even though each tick takes a little longer than one second.
            val remainingSeconds = qrisPaymentRefreshSecondsRemaining(createdAtMillis, System.currentTimeMillis())
            // Writes only when the number changed, so a tick with the same value creates no new
            // state copy.
            if (current.refreshSecondsRemaining != remainingSeconds) {
                qrisPaymentDialogState.value = current.copy(refreshSecondsRemaining = remainingSeconds)
            }
            // This also catches negative values, such as when the loop starts after the refresh
            // time has already passed.
            if (remainingSeconds <= 0) {
                // The retry is launched through launchIsolated on the stored coroutineScope, not
                // on the scope passed to invoke, so it runs apart from this loop.
                coroutineScope.launchIsolated(
                    block = QrisPaymentRefreshRetry(
                        context = context,
                        qrisPaymentDialogState = qrisPaymentDialogState,
                        qrisPaymentOrderId = qrisPaymentOrderId,
                        qrisRemotePayment = qrisRemotePayment,
                        qrisPaymentCreatedAtMillis = qrisPaymentCreatedAtMillis,
                        params = params,
                        qrisPaymentChannelSnapshot = qrisPaymentChannelSnapshot,
                        qrisPaymentDeskId = qrisPaymentDeskId,
                        qrisPaymentAmount = qrisPaymentAmount,
                        qrisPaymentChangeAmount = qrisPaymentChangeAmount,
                    ),
                )
                // Stops right after launching, so each run of the loop starts at most one refresh.
                break
            }
            delay(1_000L)
        }
    }
}

// One refresh of the active QRIS payment, launched by the countdown when it reaches zero.
internal class QrisPaymentRefreshRetry(
    private val context: Context,
    private val qrisPaymentDialogState: MutableState<OrderQrisPaymentDialogUiState?>,
    private val qrisPaymentOrderId: MutableState<Long?>,
    private val qrisRemotePayment: MutableState<RemotePaymentResult?>,
    private val qrisPaymentCreatedAtMillis: MutableState<Long?>,
    private val params: OrderDetailPageParams,
    private val qrisPaymentChannelSnapshot: MutableState<OrderPaymentChannelSnapshot?>,
    private val qrisPaymentDeskId: MutableState<Long?>,
    private val qrisPaymentAmount: MutableState<BigDecimal>,
    private val qrisPaymentChangeAmount: MutableState<BigDecimal>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Passes every shared holder through unchanged; the scope argument is unused.
        resumeActiveQrisPayment(
            context = context,
            qrisPaymentDialogState = qrisPaymentDialogState,
            qrisPaymentOrderId = qrisPaymentOrderId,
            qrisRemotePayment = qrisRemotePayment,
            qrisPaymentCreatedAtMillis = qrisPaymentCreatedAtMillis,
            params = params,
            qrisPaymentChannelSnapshot = qrisPaymentChannelSnapshot,
            qrisPaymentDeskId = qrisPaymentDeskId,
            qrisPaymentAmount = qrisPaymentAmount,
            qrisPaymentChangeAmount = qrisPaymentChangeAmount,
        )
    }
}
