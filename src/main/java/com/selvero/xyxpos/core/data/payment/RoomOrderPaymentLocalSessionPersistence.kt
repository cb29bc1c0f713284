/*
 * Keeps one local payment-session snapshot per shop and order as a JSON string in the core
 * key-value table, and reads it back. Both public methods check the ids and the shop scope token
 * first, then decode the stored record and confirm its own shopId and orderId match the ones asked
 * for. compareAndSet reads, compares and then writes or deletes inside one shop-scoped
 * transaction, so a change is made only when the stored snapshot equals the caller's expected one.
 * encode and decode must use the same field names and SCHEMA_VERSION, or stored records cannot be
 * read back.
 */
package com.selvero.xyxpos.core.data.payment

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitFactOrigin
import com.selvero.xyxpos.core.data.order.OrderPaymentCommitInput
import com.selvero.xyxpos.core.data.order.OrderPaymentCreationRiskBinding
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

/**
 * Holds no state of its own; every snapshot lives in the database passed to each call.
 */
object RoomOrderPaymentLocalSessionPersistence : OrderPaymentLocalSessionPersistence {

    /**
     * Part of every record key, so with a different prefix load cannot find records stored under
     * the old one and returns null for them.
     */
    private const val KEY_PREFIX = "order.payment.local.session.v1."
    /**
     * Written into each record and checked by decode; a stored record with any other version makes
     * load and compareAndSet throw instead of returning a result.
     */
    private const val SCHEMA_VERSION = 4

    override fun load(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long
    ): OrderPaymentLocalSessionSnapshot? {
        // Throws IllegalArgumentException for a zero or negative id, or for a token bound to
        // another shop, before the database is read.
        requireScope(token, shopId, orderId)
        val entity = database.coreKeyValueDao().getByKey(key(shopId, orderId))
        // A missing row or null value gives null, but malformed JSON, a version mismatch or an
        // unknown enum name throws from decode.
        val decoded = entity?.value?.let(::decode)
        decoded?.also {
            // A record must hold the ids of its own key; for example, key "…5.9" holding orderId 8
            // fails here.
            require(it.shopId == shopId && it.orderId == orderId) {
                "支付本机会话持久记录作用域不匹配"
            }
        }
        // Checked again after the read, so a scope change during the read throws instead of
        // returning the snapshot.
        ShopDataScope.requireUnchanged(token)
        return decoded
    }

    /**
     * Replaces the stored snapshot only while it still equals [expected];
     * a null [requested] removes the stored record.
     */
    override fun compareAndSet(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        shopId: Long,
        orderId: Long,
        expected: OrderPaymentLocalSessionSnapshot?,
        requested: OrderPaymentLocalSessionSnapshot?
    ): Boolean {
        requireScope(token, shopId, orderId)
        // Snapshots for another shop or order are rejected before the transaction starts.
        require(expected == null || (expected.shopId == shopId && expected.orderId == orderId))
        require(requested == null || (requested.shopId == shopId && requested.orderId == orderId))
        // The Boolean from the block is the result, and the scope is checked again through
        // validateOrigin.
        return ShopScopedDatabaseTransaction.run(
            database = database,
            token = token,
            validateOrigin = { ShopDataScope.requireUnchanged(token) }
        ) {
            val dao = database.coreKeyValueDao()
            val key = key(shopId, orderId)
            // Decoded again inside the transaction, so a corrupt or old-version record throws
            // instead of counting as a mismatch.
            val current = dao.getByKey(key)?.value?.let(::decode)
                ?.also {
                    require(it.shopId == shopId && it.orderId == orderId) {
                        "支付本机会话持久记录作用域不匹配"
                    }
                }
            // Compared with equals. A null expected matches only a missing record, so passing null
            // means "store only if nothing is stored yet".
            if (current != expected) return@run false
            if (requested == null) {
                // With no record stored and both expected and requested null, this deletes nothing
                // and the call still returns true.
                dao.deleteByKeys(listOf(key))
            } else {
                dao.insertOrReplace(CoreKeyValueEntity(key, encode(requested)))
            }
            true
        }
    }

    /**
     * Request fields are always written flat at the top level; commit fields are added only when
     * paymentCommitInput is present.
     */
    private fun encode(snapshot: OrderPaymentLocalSessionSnapshot): String =
        JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("shopId", snapshot.shopId)
            put("orderId", snapshot.orderId)
            put("sessionId", snapshot.sessionId)
            put("phase", snapshot.phase.name)
            put("version", snapshot.version)
            put("frozenOrderRevision", snapshot.paymentRequest.frozenOrder.orderRevision)
            put("canonicalRemainingAmount", snapshot.paymentRequest.frozenOrder.canonicalRemainingAmount)
            put("requestedAmount", snapshot.paymentRequest.requestedAmount)
            put("amountMode", snapshot.paymentRequest.amountMode.name)
            put("currencyScale", snapshot.paymentRequest.currencyScale)
            put("currencyCalculation", snapshot.paymentRequest.currencyCalculation.name)
            put("requestedMinorUnit", snapshot.paymentRequest.requestedMinorUnit)
            put("remainingMinorUnit", snapshot.paymentRequest.remainingMinorUnit)
            put("commitPaymentId", snapshot.commitPaymentId)
            // The commit input's sessionId and payment.orderId are not written here, because
            // decode fills them from the top-level sessionId and orderId.
            snapshot.paymentCommitInput?.let { input ->
                put("commitCommandId", input.commandId)
                put("commitFactOrigin", input.factOrigin.name)
                // With no creation binding both values are null, and decode treats a missing or
                // blank clientRequestId as no binding.
                put("creationClientRequestId", input.creationRiskBinding?.clientRequestId)
                put("creationRequestFingerprint", input.creationRiskBinding?.requestFingerprint)
                put("finalizeSettlement", input.finalizeSettlement)
                put("requireTableClear", input.requireTableClear)
                put("paymentDeskId", input.payment.deskId)
                put("paymentNo", input.payment.paymentNo)
                put("transactionRecordId", input.payment.transactionRecordId)
                put("transactionId", input.payment.transactionId)
                put("paymentMethodId", input.payment.paymentMethodId)
                put("channelId", input.payment.channelId)
                put("paymentLabel", input.payment.label)
                put("channelTypeCode", input.payment.channelTypeCode)
                put("channelType", input.payment.channelType)
                put("transactionChannelCode", input.payment.transactionChannelCode)
                put("scanPayment", input.payment.scanPayment)
                put("createBy", input.payment.createBy)
                put("vipMemId", input.payment.vipMemId)
                put("paymentAmount", input.payment.amount)
                put("changeAmount", input.payment.changeAmount)
                put("payStatus", input.payment.payStatus.name)
                put("qrCode", input.payment.qrCode)
                put("paymentSource", input.payment.source.name)
                put("paymentConfirmedBy", input.payment.confirmedBy)
                put("accountingPayment", input.payment.isAccountingPayment)
                put("paymentCreatedAt", input.payment.createdAt)
            }
        }.toJSONString()

    /**
     * Missing strings become "" and missing primitive numbers become 0, but enum fields are read
     * with valueOf, so a missing enum name throws.
     */
    private fun decode(raw: String): OrderPaymentLocalSessionSnapshot {
        val json = JSONObject.parseObject(raw)
        // getIntValue gives 0 when the field is missing, so a record with no schemaVersion is
        // rejected as well.
        require(json.getIntValue("schemaVersion") == SCHEMA_VERSION) {
            "支付本机会话持久记录版本不受支持"
        }
        val paymentRequest = OrderPaymentSessionRequest(
            frozenOrder = OrderPaymentMutationSnapshot(
                orderRevision = json.getIntValue("frozenOrderRevision"),
                canonicalRemainingAmount = json.getString("canonicalRemainingAmount").orEmpty()
            ),
            requestedAmount = json.getString("requestedAmount").orEmpty(),
            amountMode = OrderPaymentRequestAmountMode.valueOf(json.getString("amountMode").orEmpty()),
            currencyScale = json.getIntValue("currencyScale"),
            currencyCalculation = ShopCurrencyCalculation.valueOf(
                json.getString("currencyCalculation").orEmpty()
            ),
            requestedMinorUnit = json.getLongValue("requestedMinorUnit"),
            remainingMinorUnit = json.getLongValue("remainingMinorUnit")
        )
        // Read as a nullable Long, so a record with no commit id keeps commitPaymentId null
        // instead of 0.
        val commitId = json.getLong("commitPaymentId")
        // commitCommandId is the marker for a stored commit input; the rebuilt input shares this
        // same paymentRequest instance with the snapshot.
        val commitInput = json.getString("commitCommandId")?.let { commandId ->
            val commitSessionId = json.getString("sessionId").orEmpty()
            // requireNotNull fails if a commitCommandId was stored without commitPaymentId. The
            // payment's orderId comes from the top-level orderId.
            OrderPaymentCommitInput(
                commandId = commandId,
                sessionId = commitSessionId,
                paymentRequest = paymentRequest,
                creationRiskBinding = json.getString("creationClientRequestId")
                    ?.takeIf(String::isNotBlank)
                    ?.let {
                        // The fingerprint may come back as "" even when a client request id is
                        // present.
                        OrderPaymentCreationRiskBinding(
                            clientRequestId = it,
                            requestFingerprint = json.getString("creationRequestFingerprint").orEmpty()
                        )
                    },
                factOrigin = OrderPaymentCommitFactOrigin.valueOf(
                    json.getString("commitFactOrigin").orEmpty()
                ),
                payment = PendingOrderPayment(
                    createBy = json.getString("createBy"),
                    vipMemId = json.getLong("vipMemId"),
                    deskId = json.getLong("paymentDeskId"),
                    orderId = json.getLongValue("orderId"),
                    paymentId = requireNotNull(commitId),
                    paymentNo = json.getString("paymentNo"),
                    transactionRecordId = json.getLongValue("transactionRecordId"),
                    transactionId = json.getString("transactionId").orEmpty(),
                    paymentMethodId = json.getLongValue("paymentMethodId"),
                    channelId = json.getLong("channelId"),
                    label = json.getString("paymentLabel").orEmpty(),
                    channelTypeCode = json.getString("channelTypeCode").orEmpty(),
                    channelType = json.getString("channelType").orEmpty(),
                    transactionChannelCode = json.getString("transactionChannelCode"),
                    scanPayment = json.getBooleanValue("scanPayment"),
                    amount = json.getBigDecimal("paymentAmount") ?: BigDecimal.ZERO,
                    changeAmount = json.getBigDecimal("changeAmount") ?: BigDecimal.ZERO,
                    payStatus = PayStatus.valueOf(json.getString("payStatus").orEmpty()),
                    qrCode = json.getString("qrCode"),
                    source = PaymentRequestSource.valueOf(json.getString("paymentSource").orEmpty()),
                    confirmedBy = json.getString("paymentConfirmedBy").orEmpty(),
                    isAccountingPayment = json.getBooleanValue("accountingPayment"),
                    createdAt = json.getString("paymentCreatedAt").orEmpty()
                ),
                finalizeSettlement = json.getBooleanValue("finalizeSettlement"),
                requireTableClear = json.getBooleanValue("requireTableClear")
            )
        }
        // shopId and orderId come from the JSON, not from the key; load and compareAndSet then
        // check that they match the ids asked for.
        return OrderPaymentLocalSessionSnapshot(
            shopId = json.getLongValue("shopId"),
            orderId = json.getLongValue("orderId"),
            sessionId = json.getString("sessionId").orEmpty(),
            phase = OrderPaymentLocalSessionPhase.valueOf(
                json.getString("phase").orEmpty()
            ),
            version = json.getLongValue("version"),
            paymentRequest = paymentRequest,
            commitPaymentId = commitId,
            paymentCommitInput = commitInput
        )
    }

    /**
     * Used by both public methods so that no key is built from a non-positive id or for a shop
     * other than the token's.
     */
    private fun requireScope(token: ShopDataScopeToken, shopId: Long, orderId: Long) {
        require(shopId > 0L) { "支付本机会话缺少有效店铺 ID" }
        require(orderId > 0L) { "支付本机会话缺少有效订单 ID" }
        require(shopId == token.shopId) { "支付本机会话与原店铺绑定不匹配" }
        // Throws if the scope the token was issued for has changed since then.
        ShopDataScope.requireUnchanged(token)
    }

    // One key-value record per shop and order.
    private fun key(shopId: Long, orderId: Long): String =
        "$KEY_PREFIX$shopId.$orderId"
}
