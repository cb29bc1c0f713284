/*
 * Converts a PaymentCreationAttemptRecord to one flat fastjson object and back, so that a payment
 * creation attempt can be stored as a string. encode writes the operation fields, the channel
 * snapshot, the intent fields, the hold state, and the optional remote payment and clearance.
 * decode reads the same shapes and rebuilds the operation, then the intent, then the record, so
 * the record's own checks run last. Enums are stored as their value or name strings, and amounts
 * as plain decimal text.
 */
package com.selvero.xyxpos.core.data.payment

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.SyncJsonValues
import java.math.BigDecimal

/**
 * 支付创建意图的 JSON 编解码。
 */
object PaymentCreationAttemptCodec {
    /**
     * 当前落盘版本只接受一种形状，其他版本在解码时直接失败。
     */
    private const val SCHEMA_VERSION = 3

    /**
     * Intent fields that repeat operation fields (shop, order, revision, amount) are not written.
     * decode copies them back from the operation.
     */
    fun encode(record: PaymentCreationAttemptRecord): String {
        val operation = record.operation
        val intent = record.intent
        return JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("shopId", operation.shopId)
            put("orderId", operation.orderId)
            put("orderRevision", operation.orderRevision)
            // toPlainString keeps exponent notation out of the stored text. For example, an amount
            // of 1E+2 is written as "100", which decode reads back with BigDecimal(String).
            put("amount", operation.amount.toPlainString())
            put("paymentMethodId", operation.paymentMethodId)
            put("payChannelId", operation.payChannelId)
            put("source", operation.source.value)
            put("purpose", operation.purpose.value)
            put("replacesPaymentId", operation.replacesPaymentId)
            put("channelSnapshot", JSONObject().apply {
                put("paymentMethodId", operation.channelSnapshot.paymentMethodId)
                put("channelId", operation.channelSnapshot.channelId)
                put("label", operation.channelSnapshot.label)
                put("channelTypeCode", operation.channelSnapshot.channelTypeCode)
                put("channelType", operation.channelSnapshot.channelType)
                put("transactionChannelCode", operation.channelSnapshot.transactionChannelCode)
                put("scanPayment", operation.channelSnapshot.scanPayment)
                put("isAccountingPayment", operation.channelSnapshot.isAccountingPayment)
            })
            put("requestFingerprint", operation.requestFingerprint)
            put("attemptId", intent.attemptId)
            // Enum names are stored here and read back with valueOf. Renaming a
            // PaymentCreationIntentState or PaymentCreationRiskHoldStatus constant would therefore
            // make stored records fail to decode.
            put("state", intent.state.name)
            put("remotePaymentId", intent.remotePaymentId)
            put("riskHoldStatus", record.riskHoldStatus.name)
            put("isDeleted", record.isDeleted)
            put("deletedAt", record.deletedAt)
            // The remotePayment and riskHoldClearance keys are left out when null, and decode
            // treats an absent key as null.
            record.remotePayment?.let { put("remotePayment", encodeRemotePayment(it)) }
            record.riskHoldClearance?.let { clearance ->
                put("riskHoldClearance", JSONObject().apply {
                    put("clientRequestId", clearance.clientRequestId)
                    put("reason", clearance.reason.name)
                    put("remotePaymentId", clearance.remotePaymentId)
                    put("evidenceReference", clearance.evidenceReference)
                })
            }
        }.toJSONString()
    }

    /**
     * Throws on a wrong schema version, a missing channel snapshot, or source, purpose, state or
     * clearance reason strings that match no enum entry. The record constructor can also reject
     * the result.
     */
    fun decode(raw: String): PaymentCreationAttemptRecord {
        val json = JSONObject.parseObject(raw)
        // getIntValue yields 0 for a missing key, so a record without schemaVersion is rejected
        // like any other unsupported version.
        require(json.getIntValue("schemaVersion") == SCHEMA_VERSION) { "支付创建记录版本不受支持" }
        val amount = BigDecimal(json.getString("amount"))
        val channelSnapshotJson = json.getJSONObject("channelSnapshot")
            ?: throw IllegalArgumentException("支付创建记录缺少请求前渠道快照")
        // paymentMethodId is read through getLongValue and falls back to 0 when absent, while
        // channelId uses getLong and stays null. Text fields other than transactionChannelCode
        // become empty rather than null.
        val channelSnapshot = OrderPaymentChannelSnapshot(
            paymentMethodId = channelSnapshotJson.getLongValue("paymentMethodId"),
            channelId = channelSnapshotJson.getLong("channelId"),
            label = channelSnapshotJson.getString("label").orEmpty(),
            channelTypeCode = channelSnapshotJson.getString("channelTypeCode").orEmpty(),
            channelType = channelSnapshotJson.getString("channelType").orEmpty(),
            transactionChannelCode = channelSnapshotJson.getString("transactionChannelCode"),
            scanPayment = channelSnapshotJson.getBooleanValue("scanPayment"),
            isAccountingPayment = channelSnapshotJson.getBooleanValue("isAccountingPayment")
        )
        // source and purpose are matched on their stored value strings with first, which throws
        // NoSuchElementException when no entry matches.
        val operation = PaymentCreationOperation(
            shopId = json.getLongValue("shopId"),
            orderId = json.getLongValue("orderId"),
            orderRevision = json.getLongValue("orderRevision"),
            amount = amount,
            paymentMethodId = json.getLongValue("paymentMethodId"),
            payChannelId = json.getLong("payChannelId"),
            source = PaymentRequestSource.entries.first { it.value == json.getString("source") },
            purpose = PaymentCreationPurpose.entries.first { it.value == json.getString("purpose") },
            replacesPaymentId = json.getLong("replacesPaymentId"),
            channelSnapshot = channelSnapshot,
            requestFingerprint = json.getString("requestFingerprint").orEmpty()
        )
        // Shop, order, revision and the same amount object are taken from the operation, so the
        // record's matching checks on those fields pass by construction. Only remotePaymentId
        // comes from the stored JSON.
        val intent = PaymentCreationIntent(
            attemptId = json.getString("attemptId").orEmpty(),
            shopId = operation.shopId,
            orderId = operation.orderId,
            orderRevision = operation.orderRevision,
            amount = amount,
            state = PaymentCreationIntentState.valueOf(json.getString("state").orEmpty()),
            remotePaymentId = json.getLong("remotePaymentId")
        )
        // A missing or blank riskHoldStatus decodes as NOT_ACQUIRED, and a missing isDeleted or
        // deletedAt becomes false or 0, matching the record's defaults.
        return PaymentCreationAttemptRecord(
            operation = operation,
            intent = intent,
            remotePayment = json.getJSONObject("remotePayment")?.let(::decodeRemotePayment),
            riskHoldStatus = json.getString("riskHoldStatus")
                ?.takeIf { it.isNotBlank() }
                ?.let { PaymentCreationRiskHoldStatus.valueOf(it) }
                ?: PaymentCreationRiskHoldStatus.NOT_ACQUIRED,
            riskHoldClearance = json.getJSONObject("riskHoldClearance")?.let { clearance ->
                PaymentCreationRiskHoldClearance(
                    clientRequestId = clearance.getString("clientRequestId").orEmpty(),
                    reason = PaymentCreationRiskHoldClearReason.valueOf(
                        clearance.getString("reason").orEmpty()
                    ),
                    remotePaymentId = clearance.getLong("remotePaymentId"),
                    evidenceReference = clearance.getString("evidenceReference")
                )
            },
            isDeleted = SyncJsonValues.boolean(json["isDeleted"], "isDeleted") ?: false,
            deletedAt = SyncJsonValues.long(json["deletedAt"], "deletedAt") ?: 0L
        )
    }

    /**
     * payStatus is stored as its value string or as null, and totalAmount is stored as the
     * BigDecimal itself.
     */
    private fun encodeRemotePayment(payment: RemotePaymentResult) = JSONObject().apply {
        put("id", payment.id)
        put("orderId", payment.orderId)
        put("shopId", payment.shopId)
        put("createBy", payment.createBy)
        put("vipMemId", payment.vipMemId)
        put("status", payment.status)
        put("payNo", payment.payNo)
        put("code", payment.code)
        put("payStatus", payment.payStatus?.value)
        put("totalAmount", payment.totalAmount)
        put("payType", payment.payType)
        put("qrCode", payment.qrCode)
        put("payName", payment.payName)
        put("payTime", payment.payTime)
        put("transactionId", payment.transactionId)
        put("sync", payment.sync)
        put("preShow", payment.preShow)
    }

    /**
     * shopId and preShow fall back to 0 and false when absent, whereas the other id fields and
     * sync stay null. payStatus is rebuilt through PayStatus.fromValue.
     */
    private fun decodeRemotePayment(json: JSONObject) = RemotePaymentResult(
        id = json.getLong("id"),
        orderId = json.getLong("orderId"),
        shopId = json.getLongValue("shopId"),
        createBy = json.getString("createBy"),
        vipMemId = json.getLong("vipMemId"),
        status = json.getString("status"),
        payNo = json.getString("payNo"),
        code = json.getString("code"),
        payStatus = PayStatus.fromValue(json.getString("payStatus")),
        totalAmount = json.getBigDecimal("totalAmount"),
        payType = json.getString("payType"),
        qrCode = json.getString("qrCode"),
        payName = json.getString("payName"),
        payTime = json.getString("payTime"),
        transactionId = json.getString("transactionId"),
        sync = json.getBoolean("sync"),
        preShow = json.getBooleanValue("preShow")
    )
}
