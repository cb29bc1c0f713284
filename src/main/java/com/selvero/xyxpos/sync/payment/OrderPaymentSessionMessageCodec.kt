/*
 * Converts the state of an order payment-session lease to and from JSON text using org.json.
 * encodeState writes one flat object with nested lease, risk hold, release receipt, risk-hold
 * clear receipt and payment request objects, and decodeState reads the same layout back. The shop
 * id is never written, so the caller of decodeState must supply it. The order id is read once from
 * the top level and reused for the nested lease and risk hold. Bad input fails by throwing:
 * require raises IllegalArgumentException, org.json getters throw JSONException for missing or
 * mistyped keys, and valueOf throws for unknown enum names.
 */
package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.payment.OrderPaymentMutationSnapshot
import com.selvero.xyxpos.core.data.payment.OrderPaymentRequestAmountMode
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationPurpose
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearReason
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldPhase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation

import org.json.JSONObject

/**
 * Holds no state; every call builds fresh JSONObject instances, so the methods can be called in
 * any order and from any thread.
 */
internal object OrderPaymentSessionMessageCodec {
    /**
     * Absent optional values are written as JSONObject.NULL rather than Kotlin null, because
     * org.json's put removes the key when given null; this keeps every key present in the output.
     */
    fun encodeState(payload: OrderPaymentSessionStatePayload): String {
        val state = payload.state
        return JSONObject()
            .put(KEY_REQUEST_ID, payload.requestId ?: JSONObject.NULL)
            .put(KEY_GRANTED, payload.granted ?: JSONObject.NULL)
            .put(KEY_ORDER_ID, state.orderId)
            .put(KEY_VERSION, state.version)
            .put(KEY_UPDATED_AT_MILLIS, state.updatedAtMillis)
            .put(
                KEY_LEASE,
                state.lease?.let {
                    // The nested lease carries no shop or order id; decodeState fills both from
                    // the caller's shopId and the top-level orderId.
                    JSONObject()
                        .put(KEY_SESSION_ID, it.sessionId)
                        .put(KEY_HOLDER_SN, it.holderSn)
                        .put(KEY_EXPIRES_AT_MILLIS, it.expiresAtMillis)
                } ?: JSONObject.NULL,
            )
            .put(KEY_RISK_HOLD, state.riskHold?.let(::encodeAuthorityRiskHold) ?: JSONObject.NULL)
            .put(
                KEY_LAST_RELEASE_RECEIPT,
                state.lastReleaseReceipt?.let {
                    JSONObject()
                        .put(KEY_SESSION_ID, it.sessionId)
                        .put(KEY_HOLDER_SN, it.holderSn)
                        .put(KEY_RELEASED_AT_MILLIS, it.releasedAtMillis)
                } ?: JSONObject.NULL,
            )
            .put(
                KEY_LAST_RISK_HOLD_CLEAR_RECEIPT,
                state.lastRiskHoldClearReceipt?.let {
                    // The clear reason is stored by enum constant name, and decodeState reads it
                    // back with valueOf, so renaming a constant makes earlier messages fail to
                    // decode.
                    JSONObject()
                        .put(KEY_CLIENT_REQUEST_ID, it.clientRequestId)
                        .put(KEY_CLEAR_REASON, it.reason.name)
                        .put(KEY_REMOTE_PAYMENT_ID, it.remotePaymentId ?: JSONObject.NULL)
                        .put(KEY_EVIDENCE_REFERENCE, it.evidenceReference ?: JSONObject.NULL)
                        .put(KEY_HOLDER_SN, it.holderSn ?: JSONObject.NULL)
                        .put(KEY_SESSION_ID, it.sessionId ?: JSONObject.NULL)
                        .put(KEY_AUTHORITY_CLEAR, it.authorityClear)
                        .put(KEY_CLEARED_AT_MILLIS, it.clearedAtMillis)
                } ?: JSONObject.NULL,
            )
            .put(
                KEY_PAYMENT_REQUEST,
                state.paymentRequest?.let(::encodePaymentRequest) ?: JSONObject.NULL,
            )
            .toString()
    }

    /**
     * Rebuilds the payload produced by encodeState, validating each field as it is read; any
     * failure aborts the whole decode with an exception and returns no partial state.
     */
    fun decodeState(
        body: String,
        shopId: Long,
    ): OrderPaymentSessionStatePayload {
        // Checked before parsing because every nested object inherits this shop id, so a zero or
        // negative id would otherwise spread unnoticed.
        require(shopId > 0) { "支付租约状态缺少有效店铺 ID" }
        val json = JSONObject(body)
        // Read first so that the lease and the risk hold decoded below can be tied to the same
        // order.
        val orderId = json.getLong(KEY_ORDER_ID).requirePositive()
        // optJSONObject returns null both when a key is missing and when it holds JSONObject.NULL,
        // so each absent sub-object becomes a null property instead of an error; a sub-object that
        // is present is still validated field by field.
        val state =
            OrderPaymentSessionLeaseState(
                shopId = shopId,
                orderId = orderId,
                version = json.getLong(KEY_VERSION).requirePositive(),
                updatedAtMillis = json.getLong(KEY_UPDATED_AT_MILLIS).requirePositive(),
                lease =
                    json.optJSONObject(KEY_LEASE)?.let { leaseJson ->
                        OrderPaymentSessionLease(
                            shopId = shopId,
                            orderId = orderId,
                            sessionId = leaseJson.getString(KEY_SESSION_ID).requireNotBlank(),
                            holderSn = leaseJson.getString(KEY_HOLDER_SN).requireNotBlank(),
                            expiresAtMillis = leaseJson.getLong(KEY_EXPIRES_AT_MILLIS).requirePositive(),
                        )
                    },
                riskHold =
                    json.optJSONObject(KEY_RISK_HOLD)?.let { holdJson ->
                        decodeAuthorityRiskHold(holdJson, shopId, orderId)
                    },
                lastReleaseReceipt =
                    json.optJSONObject(KEY_LAST_RELEASE_RECEIPT)?.let { receiptJson ->
                        OrderPaymentSessionReleaseReceipt(
                            sessionId = receiptJson.getString(KEY_SESSION_ID).requireNotBlank(),
                            holderSn = receiptJson.getString(KEY_HOLDER_SN).requireNotBlank(),
                            releasedAtMillis = receiptJson.getLong(KEY_RELEASED_AT_MILLIS).requirePositive(),
                        )
                    },
                lastRiskHoldClearReceipt =
                    json.optJSONObject(KEY_LAST_RISK_HOLD_CLEAR_RECEIPT)?.let { receiptJson ->
                        OrderPaymentRiskHoldClearReceipt(
                            clientRequestId = receiptJson.getString(KEY_CLIENT_REQUEST_ID).requireNotBlank(),
                            reason = PaymentCreationRiskHoldClearReason.valueOf(receiptJson.getString(KEY_CLEAR_REASON)),
                            remotePaymentId = receiptJson.optLongOrNull(KEY_REMOTE_PAYMENT_ID),
                            evidenceReference = receiptJson.optNullableString(KEY_EVIDENCE_REFERENCE),
                            holderSn = receiptJson.optNullableString(KEY_HOLDER_SN),
                            sessionId = receiptJson.optNullableString(KEY_SESSION_ID),
                            authorityClear = receiptJson.getBoolean(KEY_AUTHORITY_CLEAR),
                            clearedAtMillis = receiptJson.getLong(KEY_CLEARED_AT_MILLIS).requirePositive(),
                        )
                    },
                paymentRequest = json.optJSONObject(KEY_PAYMENT_REQUEST)?.let(::decodePaymentRequest),
            )
        // isNull is true for a missing key as well as for JSONObject.NULL, so requestId and
        // granted may be omitted; a blank requestId such as "  " also decodes to null.
        return OrderPaymentSessionStatePayload(
            requestId = json.takeUnless { it.isNull(KEY_REQUEST_ID) }?.getString(KEY_REQUEST_ID)?.takeIf(String::isNotBlank),
            granted = json.takeUnless { it.isNull(KEY_GRANTED) }?.getBoolean(KEY_GRANTED),
            state = state,
        )
    }

    /**
     * Amounts are copied as the strings held on the request, and enums are stored by name;
     * decodePaymentRequest reads back exactly these keys.
     */
    fun encodePaymentRequest(request: OrderPaymentSessionRequest): JSONObject =
        JSONObject()
            .put(KEY_FROZEN_ORDER_REVISION, request.frozenOrder.orderRevision)
            .put(KEY_CANONICAL_REMAINING_AMOUNT, request.frozenOrder.canonicalRemainingAmount)
            .put(KEY_REQUESTED_AMOUNT, request.requestedAmount)
            .put(KEY_AMOUNT_MODE, request.amountMode.name)
            .put(KEY_CURRENCY_SCALE, request.currencyScale)
            .put(KEY_CURRENCY_CALCULATION, request.currencyCalculation.name)
            .put(KEY_REQUESTED_MINOR_UNIT, request.requestedMinorUnit)
            .put(KEY_REMAINING_MINOR_UNIT, request.remainingMinorUnit)

    fun decodePaymentRequest(json: JSONObject): OrderPaymentSessionRequest {
        // Unlike ids and timestamps, a revision of 0 is accepted; for example, 0 passes and -1
        // throws. currencyScale and the minor-unit values are not range-checked here.
        val frozenOrderRevision = json.getInt(KEY_FROZEN_ORDER_REVISION)
        require(frozenOrderRevision >= 0) { "支付租约冻结订单版本无效" }
        return OrderPaymentSessionRequest(
            frozenOrder =
                OrderPaymentMutationSnapshot(
                    orderRevision = frozenOrderRevision,
                    canonicalRemainingAmount = json.getString(KEY_CANONICAL_REMAINING_AMOUNT),
                ),
            requestedAmount = json.getString(KEY_REQUESTED_AMOUNT),
            amountMode = OrderPaymentRequestAmountMode.valueOf(json.getString(KEY_AMOUNT_MODE)),
            currencyScale = json.getInt(KEY_CURRENCY_SCALE),
            currencyCalculation = ShopCurrencyCalculation.valueOf(json.getString(KEY_CURRENCY_CALCULATION)),
            requestedMinorUnit = json.getLong(KEY_REQUESTED_MINOR_UNIT),
            remainingMinorUnit = json.getLong(KEY_REMAINING_MINOR_UNIT),
        )
    }

    /**
     * The shop id is left out; the decoder takes it as a parameter. The amount uses toPlainString,
     * so a BigDecimal of 1E+2 is written as "100" rather than in exponent form, and toBigDecimal
     * parses it back. Source and purpose are written by their value property, and phase by enum
     * name.
     */
    fun encodeCoreRiskHold(hold: PaymentCreationRiskHold): JSONObject =
        JSONObject()
            .put(KEY_ORDER_ID, hold.orderId)
            .put(KEY_CLIENT_REQUEST_ID, hold.clientRequestId)
            .put(KEY_ORDER_REVISION, hold.orderRevision)
            .put(KEY_AMOUNT, hold.amount.toPlainString())
            .put(KEY_SOURCE, hold.source.value)
            .put(KEY_PURPOSE, hold.purpose.value)
            .put(KEY_REQUEST_FINGERPRINT, hold.requestFingerprint)
            .put(KEY_PHASE, hold.phase.name)
            .put(KEY_REMOTE_PAYMENT_ID, hold.remotePaymentId ?: JSONObject.NULL)

    /**
     * Source and purpose are matched against each entry's value with first, which throws
     * NoSuchElementException when no entry matches. Keys this method does not read, such as the
     * session fields added by encodeAuthorityRiskHold, are ignored.
     */
    fun decodeCoreRiskHold(
        json: JSONObject,
        shopId: Long,
    ): PaymentCreationRiskHold =
        PaymentCreationRiskHold(
            shopId = shopId,
            orderId = json.getLong(KEY_ORDER_ID).requirePositive(),
            clientRequestId = json.getString(KEY_CLIENT_REQUEST_ID).requireNotBlank(),
            orderRevision = json.getLong(KEY_ORDER_REVISION).also { require(it >= 0) { "支付风险锁订单修订不能小于零" } },
            amount = json.getString(KEY_AMOUNT).toBigDecimal(),
            source = PaymentRequestSource.entries.first { it.value == json.getString(KEY_SOURCE) },
            purpose = PaymentCreationPurpose.entries.first { it.value == json.getString(KEY_PURPOSE) },
            requestFingerprint = json.getString(KEY_REQUEST_FINGERPRINT),
            phase = PaymentCreationRiskHoldPhase.valueOf(json.getString(KEY_PHASE)),
            remotePaymentId = json.optLongOrNull(KEY_REMOTE_PAYMENT_ID),
        )

    /**
     * Extends the core encoding with the session and holder fields in the same object, so a single
     * JSON object serves both the core decoder and the authority decoder.
     */
    private fun encodeAuthorityRiskHold(hold: OrderPaymentCreationRiskHold): JSONObject =
        encodeCoreRiskHold(hold.toCoreHold())
            .put(KEY_SESSION_ID, hold.sessionId)
            .put(KEY_HOLDER_SN, hold.holderSn)

    private fun decodeAuthorityRiskHold(
        json: JSONObject,
        shopId: Long,
        orderId: Long,
    ): OrderPaymentCreationRiskHold {
        // Reuses the core decoder for the shared fields, then copies them into the authority type
        // along with the session and holder fields.
        val hold = decodeCoreRiskHold(json, shopId)
        // Rejects a hold whose own orderId differs from the state's orderId. For example, a hold
        // for order 7 inside state for order 8 throws.
        require(hold.orderId == orderId) { "支付风险锁状态订单不匹配" }
        return OrderPaymentCreationRiskHold(
            shopId = shopId,
            orderId = orderId,
            clientRequestId = hold.clientRequestId,
            orderRevision = hold.orderRevision,
            amount = hold.amount,
            source = hold.source,
            purpose = hold.purpose,
            requestFingerprint = hold.requestFingerprint,
            phase = hold.phase,
            remotePaymentId = hold.remotePaymentId,
            holderSn = json.getString(KEY_HOLDER_SN).requireNotBlank(),
            sessionId = json.getString(KEY_SESSION_ID).requireNotBlank(),
        )
    }

    /**
     * Returns the receiver so that the check can be chained inline on a getter call.
     */
    private fun String.requireNotBlank(): String {
        require(isNotBlank()) { "支付租约消息字段不能为空" }
        return this
    }

    /**
     * Rejects 0 as well as negative values, so ids, versions and timestamps must be at least 1.
     */
    private fun Long.requirePositive(): Long {
        require(this > 0) { "支付租约消息数字字段必须大于零" }
        return this
    }

    /**
     * These keys make up the wire format shared by encoder and decoder. The session and holder
     * keys are reused in several nested objects, so changing one value changes all of them.
     */
    private const val KEY_REQUEST_ID = "requestId"
    private const val KEY_GRANTED = "granted"
    private const val KEY_ORDER_ID = "orderId"
    private const val KEY_VERSION = "version"
    private const val KEY_UPDATED_AT_MILLIS = "updatedAtMillis"
    private const val KEY_LEASE = "lease"
    private const val KEY_RISK_HOLD = "riskHold"
    private const val KEY_LAST_RELEASE_RECEIPT = "lastReleaseReceipt"
    private const val KEY_LAST_RISK_HOLD_CLEAR_RECEIPT = "lastRiskHoldClearReceipt"
    private const val KEY_SESSION_ID = "sessionId"
    private const val KEY_HOLDER_SN = "holderSn"
    private const val KEY_EXPIRES_AT_MILLIS = "expiresAtMillis"
    private const val KEY_RELEASED_AT_MILLIS = "releasedAtMillis"
    private const val KEY_CLIENT_REQUEST_ID = "clientRequestId"
    private const val KEY_ORDER_REVISION = "orderRevision"
    private const val KEY_AMOUNT = "amount"
    private const val KEY_SOURCE = "source"
    private const val KEY_PURPOSE = "purpose"
    private const val KEY_REQUEST_FINGERPRINT = "requestFingerprint"
    private const val KEY_PHASE = "phase"
    private const val KEY_REMOTE_PAYMENT_ID = "remotePaymentId"
    private const val KEY_CLEAR_REASON = "clearReason"
    private const val KEY_EVIDENCE_REFERENCE = "evidenceReference"
    private const val KEY_AUTHORITY_CLEAR = "authorityClear"
    private const val KEY_CLEARED_AT_MILLIS = "clearedAtMillis"
    private const val KEY_PAYMENT_REQUEST = "paymentRequest"
    private const val KEY_FROZEN_ORDER_REVISION = "frozenOrderRevision"
    private const val KEY_CANONICAL_REMAINING_AMOUNT = "canonicalRemainingAmount"
    private const val KEY_REQUESTED_AMOUNT = "requestedAmount"
    private const val KEY_AMOUNT_MODE = "amountMode"
    private const val KEY_CURRENCY_SCALE = "currencyScale"
    private const val KEY_CURRENCY_CALCULATION = "currencyCalculation"
    private const val KEY_REQUESTED_MINOR_UNIT = "requestedMinorUnit"
    private const val KEY_REMAINING_MINOR_UNIT = "remainingMinorUnit"

    /**
     * Returns null for a missing key or JSONObject.NULL; any other value goes through getLong,
     * which throws JSONException when the value cannot be read as a long.
     */
    private fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key) || !has(key)) null else getLong(key)

    // Missing, null and blank values all decode to null.
    private fun JSONObject.optNullableString(key: String): String? = if (isNull(key) || !has(key)) null else getString(key).takeIf(String::isNotBlank)
}
