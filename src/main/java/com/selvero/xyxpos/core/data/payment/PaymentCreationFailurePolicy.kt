/*
 * Classifies payment-creation failures. One check treats only remote rejections as definitive
 * failures. The other decides whether the remote result must be confirmed, and it tests the
 * local-state exception before testing for an HTTP failure.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.isHttpRequestFailure

// 只有被远端明确拒绝的请求才视为确定的创建失败。
internal fun Throwable.isDefinitivePaymentCreationRejection(): Boolean =
    this is CoreNetworkException && requestRejected

// 判断失败后是否需要确认远端支付结果。
internal fun Throwable.requiresPaymentResultConfirmation(): Boolean = when {
    // This branch comes first, so this exception still needs confirmation even if it would also
    // count as an HTTP request failure.
    this is RemotePaymentCreatedLocalStateException -> true
    // HTTP 请求失败不需要确认。
    isHttpRequestFailure() -> false
    // 意图冲突或支付会话被占用时需要确认，其余异常不需要。
    else -> this is PaymentCreationIntentConflictException ||
        this is OrderPaymentSessionOccupiedException
}
