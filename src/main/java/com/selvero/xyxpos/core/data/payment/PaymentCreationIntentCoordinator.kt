package com.selvero.xyxpos.core.data.payment

/**
 * A missing payload throws IllegalStateException, and a payload whose id differs from the intent's
 * throws IllegalArgumentException.
 */
internal fun PaymentCreationAttemptRecord.requirePersistedRemotePayment(): RemotePaymentResult {
    val remotePayment = checkNotNull(this.remotePayment) {
        "已绑定支付意图缺少远端恢复载荷"
    }
    require(remotePayment.id == intent.remotePaymentId) {
        "支付意图与远端恢复载荷不匹配"
    }
    return remotePayment
}
