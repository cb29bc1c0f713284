/*
 * Runs a payment backend command for the device whose serial arrives as source. Recharge creations
 * get that serial stamped into the input. Order creations first restore the stored payment
 * session, require the caller to still own it, and then run inside
 * executePaymentCreationWithSessionCleanup. Every other operation goes straight to
 * PaymentBackendCommands.execute with a null request.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.executePaymentCreationWithSessionCleanup
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

internal suspend fun ExecutePaymentBackendBlock(
    validate: () -> Unit,
    input: JSONObject,
    source: String,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken
): JSONObject {
    // validate runs once before anything is read and again after the session checks, right before
    // execution.
    validate()
    val operation = input.getString("operation")
    // getString throws JSONException when a key is absent, so every CREATE input must carry
    // paySource.
    if (operation == "CREATE" && input.getString("paySource") == "RECHARGE") {
        input.put("sourceSn", source)
    }
    val paymentRequest: OrderPaymentSessionRequest? = if (operation == "CREATE" && input.getString("paySource") == "ORDER") {
        val orderId = input.getLong("orderId")
        val restored = requireNotNull(
            OrderSyncTaskService.paymentSessionLeaseRegistry
                .load(database, token, token.shopId, orderId)
        )
        val sessionId = input.getString("sessionId")
        val lease = restored.lease
        // The lease counts only when this device holds it for this session and it has not expired.
        // For example, expiresAt 1000 against a current time of 1001 fails.
        val ownsHeartbeatLease = lease != null &&
            lease.holderSn == source &&
            lease.sessionId == sessionId &&
            lease.expiresAtMillis > System.currentTimeMillis()
        // A missing risk hold counts as not owned.
        val ownsReadWithheldHold = restored.riskHold?.let {
            it.holderSn == source && it.sessionId == sessionId
        } ?: false
        // The caller must still hold either a live lease or the risk hold for this session.
        require(ownsHeartbeatLease || ownsReadWithheldHold) { "PAYMENT_SESSION_CHANGED" }
        // A restored session with no payment request fails here instead of slipping into the null
        // branch below.
        requireNotNull(restored.paymentRequest)
    } else {
        null
    }
    validate()
    return if (paymentRequest == null) {
        PaymentBackendCommands.execute(
            input = input,
            request = paymentRequest,
            token = token,
            database = database
        )
    } else {
        // Only order creations reach this branch, and the wrapper receives the order, session,
        // source and registry for the command it runs.
        executePaymentCreationWithSessionCleanup(
            database = database,
            token = token,
            orderId = input.getLong("orderId"),
            sessionId = input.getString("sessionId"),
            sourceSn = source,
            registry = OrderSyncTaskService.paymentSessionLeaseRegistry
        ) {
            PaymentBackendCommands.execute(
                input = input,
                request = paymentRequest,
                token = token,
                database = database
            )
        }
    }
}

/** The device a payment command run on the master serves: risk holds are held and cleared for it. */
internal class PaymentSessionHolder(val sn: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<PaymentSessionHolder>
}
