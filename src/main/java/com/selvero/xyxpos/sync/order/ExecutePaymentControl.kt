/*
 * Runs one payment control operation, chosen by the body's "operation" field, on an order that
 * must belong to the token's shop, and returns a JSON reply. HOLD and CLEAR pass a risk hold
 * request to OrderSyncTaskService, CLAIM asks it for a payment session after checking that the
 * order is unchanged, and RELEASE frees a captured session through the shared lease registry. The
 * caller's validate lambda runs before the body is read, after the order lookup and after the
 * operation.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationBarrierStore
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionMessageCodec
import com.selvero.xyxpos.sync.payment.releaseCapturedPaymentSession

import org.json.JSONObject

internal suspend fun executePaymentControl(
    validate: () -> Unit,
    source: String,
    body: JSONObject,
    controlDatabase: CoreRoomDatabase,
    token: ShopDataScopeToken
): JSONObject {
    validate()
    require(source.isNotBlank())
    val orderId = body.getLong("orderId")
    // A missing orderId makes getLong throw; require rejects a zero or negative id without
    // querying, so orderId 0 fails at once, and it also rejects an id with no order row for this
    // shop.
    require(orderId > 0L && controlDatabase.orderInfoDao().getByIdForShop(orderId, token.shopId) != null)
    validate()
    val response = JSONObject()
    when (body.getString("operation")) {
        "HOLD" -> {
            val hold = OrderPaymentSessionMessageCodec.decodeCoreRiskHold(
                body.getJSONObject("hold"),
                token.shopId
            )
            response.put(
                "accepted",
                OrderSyncTaskService.persistPaymentRiskHoldOnMaster(
                    hold, token, source, controlDatabase
                )
            )
        }
        "CLAIM" -> {
            val request = OrderPaymentSessionMessageCodec.decodePaymentRequest(
                body.getJSONObject("request")
            )
            // The order's current snapshot must equal the request's frozenOrder, otherwise the
            // claim fails with PAYMENT_ORDER_CHANGED before any session is taken.
            require(
                OrderPaymentMutationBarrierStore.captureOrderSnapshot(
                    controlDatabase, token, orderId
                ) == request.frozenOrder
            ) { "PAYMENT_ORDER_CHANGED" }
            val acquired = OrderSyncTaskService.claimLocalOrderPaymentSession(
                orderId,
                body.getString("sessionId"),
                source,
                request,
                token,
                controlDatabase
            )
            response.put("granted", acquired.granted)
            // Absent values are written as JSONObject.NULL so the keys stay in the reply, because
            // org.json's put with a null value removes the key.
            response.put("holderSn", acquired.holderSn ?: JSONObject.NULL)
            response.put("expiresAtMillis", acquired.expiresAtMillis ?: JSONObject.NULL)
            response.put("failure", acquired.failure?.name ?: JSONObject.NULL)
        }
        "CLEAR" -> response.put(
            "accepted",
            OrderSyncTaskService.clearPaymentRiskHoldOnMaster(
                orderId,
                PaymentCreationRiskHoldClearance(
                    body.getString("clientRequestId"),
                    PaymentCreationRiskHoldClearReason.valueOf(body.getString("reason")),
                    if (body.isNull("remotePaymentId")) null else body.getLong("remotePaymentId"),
                    if (!body.isNull("evidenceReference")) body.getString("evidenceReference") else null
                ),
                token,
                source,
                controlDatabase
            )
        )
        "RELEASE" -> response.put(
            "accepted",
            releaseCapturedPaymentSession(
                controlDatabase,
                token,
                orderId,
                body.getString("sessionId"),
                source,
                OrderSyncTaskService.paymentSessionLeaseRegistry
            )
        )
        else -> error("PAYMENT_CONTROL_OPERATION_INVALID")
    }
    // This check runs after the operation has already taken effect, so if it throws, the caller
    // gets no response even though the change was made.
    validate()
    return response
}
