/*
 * Posts a pay-record request and parses the raw body, using the caller's order, amount and pay
 * details as fallbacks and shopId as the expected shop. A failure becomes
 * PaymentCreationNotStartedException only when a transport failure occurs before transmission
 * begins.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreRequestTransmission
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.isBackendTransportFailure

import java.math.BigDecimal

internal suspend fun PaymentRemoteRepository.createRemote(
    requestParams: Map<String, Any?>,
    orderId: Long,
    normalizedAmount: BigDecimal,
    payType: String,
    payName: String,
    fallbackPayStatus: PayStatus,
    vipMemId: Long?,
    shopId: Long,
    paymentCreatorSnapshot: String?
): RemotePaymentResult {
    val transmission = CoreRequestTransmission()
    val body = CoreRequestBodyFactory.json(requestParams)
    val raw = try {
        apiService.createPayRecord(body, transmission).blockingGetNetwork().string()
    } catch (exception: Exception) {
        // Once transmission has started, the request cannot be treated as unsent, so the original
        // exception propagates.
        if (!transmission.transmissionStarted && exception.isBackendTransportFailure()) {
            throw PaymentCreationNotStartedException(orderId, exception)
        }
        throw exception
    }
    val result = parsePaymentResult(
        rawBody = raw,
        requestName = "createPayRecord",
        fallbackOrderId = orderId,
        fallbackAmount = normalizedAmount,
        fallbackPayType = payType,
        fallbackPayName = payName,
        fallbackPayStatus = fallbackPayStatus,
        fallbackVipMemId = vipMemId,
        expectedShopId = shopId
    )
    // A non-null creator snapshot overrides the parsed createBy; a null snapshot keeps the parsed
    // value.
    return result.copy(createBy = paymentCreatorSnapshot ?: result.createBy)
}
