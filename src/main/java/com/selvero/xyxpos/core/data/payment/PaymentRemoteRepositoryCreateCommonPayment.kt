/*
 * Sends a CREATE payment command on the IO dispatcher and checks the decoded result against the
 * token's shop and the order. For order payments, the local session snapshot supplies the
 * sessionId beforehand and is bound to the new payment id afterward.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.PayChannelEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopPayChannelEntity
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.util.OrderUtil

import java.math.BigDecimal
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun createCommonPayment(
    paySourceEnum: PaymentPaySourceEnum,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    source: PaymentRequestSource,
    createBy: String?,
    paymentChannelSnapshot: OrderPaymentChannelSnapshot?,
    paymentMethod: ShopPayChannelEntity?,
    payChannel: PayChannelEntity?,
    amount: BigDecimal,
    vipMemId: Long?,
    targetId: Long?,
    fallbackPayStatus: PayStatus,
    purpose: PaymentCreationPurpose,
    replacesPaymentId: Long?,
    allowOfflinePayment: Boolean
): RemotePaymentResult {
    return withContext(Dispatchers.IO) {
        // Only ORDER payments load a snapshot; other sources send a null sessionId and skip the
        // final binding.
        val localSnapshot = if (paySourceEnum == PaymentPaySourceEnum.ORDER) {
            OrderUtil.requirePaymentSessionSnapshot(database, token, orderId)
        } else {
            null
        }
        // takeIf drops a login session that belongs to another shop, so its staff fields stay out
        // of the payload.
        val activeSession = if (source == PaymentRequestSource.POS) {
            PosStaffSession.loadCurrentLoginSession()
                ?.takeIf { it.shopId == token.shopId }
        } else {
            null
        }
        // Example: a createBy of "  " trims to blank, so the staff name is used; a null createBy
        // with no session stays null.
        val resolvedCreateBy = createBy?.trim()?.takeIf(String::isNotBlank) ?: activeSession?.staffName
        // The snapshot's method id wins; without a snapshot, paymentMethod must be non-null or
        // requireNotNull throws.
        val expectedMethodId = paymentChannelSnapshot?.paymentMethodId ?: requireNotNull(paymentMethod).id
        require(paymentMethod == null || paymentMethod.id == expectedMethodId)
        // The channel must match either the method's channel or the snapshot's channel, or
        // IllegalArgumentException is thrown.
        require(payChannel == null || paymentMethod?.channelId == payChannel.id || paymentChannelSnapshot?.channelId == payChannel.id)
        // Each RECHARGE call gets a fresh random rechargeCommandId, and other sources send null.
        val payload = JSONObject()
            .put("operation", "CREATE")
            .put("orderId", orderId)
            .put("sessionId", localSnapshot?.sessionId)
            .put("amount", amount.toPlainString())
            .put("methodId", expectedMethodId)
            .put("vipMemId", vipMemId)
            .put("targetId", targetId)
            .put("paySource", paySourceEnum.name)
            .put("source", source.name)
            .put("fallbackStatus", fallbackPayStatus.name)
            .put("purpose", purpose.name)
            .put("replacesPaymentId", replacesPaymentId)
            .put("createBy", resolvedCreateBy)
            .put("staffId", activeSession?.staffId)
            .put("allowOfflinePayment", allowOfflinePayment)
            .put("rechargeCommandId", if (paySourceEnum == PaymentPaySourceEnum.RECHARGE) UUID.randomUUID().toString() else null)
        val response = PaymentBackendCommands.send(database, payload, token)
        if (response.optBoolean("offlinePaymentAllowed")) {
            // An offline allowance is valid only for a POS order payment that asked for it;
            // otherwise check throws IllegalStateException.
            check(allowOfflinePayment && paySourceEnum == PaymentPaySourceEnum.ORDER && source == PaymentRequestSource.POS)
            throw OfflineOrderPaymentAllowed()
        }
        val result = PaymentBackendCommands.decodeResult(response)
        // Results for another shop or for a different order are rejected before any local binding
        // happens.
        require(result.shopId == token.shopId)
        result.orderId?.let { require(it == orderId) }
        localSnapshot?.let { snapshot ->
            OrderUtil.bindCreatedRemotePayment(database, token, snapshot, requireNotNull(result.id), replacesPaymentId)
        }
        result
    }
}
