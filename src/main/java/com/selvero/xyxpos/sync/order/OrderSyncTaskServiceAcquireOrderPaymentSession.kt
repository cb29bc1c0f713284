/*
 * Claims the payment session for an order for this device by sending a CLAIM message through
 * paymentControl and turning the JSON reply into an OrderPaymentSessionAcquireResult. The argument
 * checks and the shop scope check run first. A blank local serial or an AD_DISPLAY device returns
 * a refusal with AUTHORITY_UNAVAILABLE before any message is sent.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionMessageCodec
import org.json.JSONObject

internal suspend fun OrderSyncTaskService.acquireOrderPaymentSession(
    orderId: Long,
    sessionId: String,
    expectedShopToken: ShopDataScopeToken,
    database: CoreRoomDatabase,
    request: OrderPaymentSessionRequest,
): OrderPaymentSessionAcquireResult {
    // Both require calls throw IllegalArgumentException, so bad ids fail before the shop scope or
    // the device is consulted.
    require(orderId > 0L) { "支付租约缺少有效订单 ID" }
    require(sessionId.isNotBlank()) { "支付租约缺少会话 ID" }
    ShopDataScope.requireUnchanged(expectedShopToken)
    val localSn = currentLocalSn()
    if (localSn.isBlank()) {
        return OrderPaymentSessionAcquireResult(
            granted = false,
            failure = OrderPaymentSessionAcquireFailure.AUTHORITY_UNAVAILABLE,
        )
    }
    if (currentLocalDeviceType() == SyncDeviceType.AD_DISPLAY) {
        return OrderPaymentSessionAcquireResult(
            granted = false,
            failure = OrderPaymentSessionAcquireFailure.AUTHORITY_UNAVAILABLE,
        )
    }
    val payload = JSONObject()
        .put("operation", "CLAIM")
        .put("orderId", orderId)
        .put("sessionId", sessionId)
        .put("request", OrderPaymentSessionMessageCodec.encodePaymentRequest(request))
    val response = paymentControl(database, payload, expectedShopToken)
    // Only granted is mandatory, and getBoolean throws if it is absent. The other fields become
    // null when they are missing or JSON null. A failure name that is not in the enum makes
    // valueOf throw.
    return OrderPaymentSessionAcquireResult(
        granted = response.getBoolean("granted"),
        holderSn = response.takeUnless { it.isNull("holderSn") }?.getString("holderSn"),
        expiresAtMillis = response.takeUnless { it.isNull("expiresAtMillis") }?.getLong("expiresAtMillis"),
        failure = response.takeUnless { it.isNull("failure") }?.getString("failure")
            ?.let(OrderPaymentSessionAcquireFailure::valueOf),
    )
}
