/*
 * Keeps one JSON receipt per shop and payment in the key-value table. Each receipt holds the
 * encoded remote payment result, the channel fields frozen for it, and a verifiedStatus. record
 * writes or merges a receipt, while recordQuery and recordPaidPush raise its verified status.
 * requireScanIdentity and requirePaid read the receipt back and reject any mismatch with the
 * caller's data. Every entry point first checks that the scope token is unchanged and that this
 * device holds local order-mutation authority. requireReceipt rebuilds a missing receipt from the
 * recorded payment creation intent, through record, before it is read.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.PendingOrderPayment
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import org.json.JSONObject

object MasterPaymentReceiptStore {
    /**
     * Keys are PREFIX, then shopId, ":" and paymentId; for example, shop 7 and payment 42 give
     * "master_payment_receipt:v1:7:42".
     */
    const val PREFIX = "master_payment_receipt:v1:"

    /**
     * Needs a positive payment id and a payment shop equal to the token's shop. The read, the
     * compare and the write happen in one transaction, so the merge with an existing row sees one
     * consistent value.
     */
    fun record(
        payment: RemotePaymentResult,
        channel: OrderPaymentChannelSnapshot,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ) {
        requireMaster(token)
        require(payment.shopId == token.shopId)
        val paymentId = requireNotNull(payment.id).also { require(it > 0L) }
        val key = key(token.shopId, paymentId)
        // The master check is also handed to the transaction runner, beside the check made just
        // before it.
        ShopScopedDatabaseTransaction.run(database, token, { requireMaster(token) }) {
            val existingRaw = database.coreKeyValueDao().getByKey(key)?.value?.let(::JSONObject)
            val document = JSONObject()
                .put("payment", PaymentBackendCommands.encodeResult(payment))
                .put("channelCode", channel.transactionChannelCode)
                .put("methodId", channel.paymentMethodId)
                .put("channelId", channel.channelId)
                .put("typeCode", channel.channelTypeCode)
                .put("type", channel.channelType)
                .put("label", channel.label)
                .put("scan", channel.scanPayment)
                .put("accounting", channel.isAccountingPayment)
            // An existing receipt must describe the same payment; its verification status is carried over.
            existingRaw?.let {
                val existing = PaymentBackendCommands.decodeResult(it.getJSONObject("payment"))
                require(
                    existing.id == paymentId && existing.orderId == payment.orderId &&
                        existing.shopId == payment.shopId &&
                        existing.transactionId == payment.transactionId
                ) { "PAYMENT_RECEIPT_IDENTITY_CONFLICT" }
                // Fields are compared as strings through opt, so a field absent on both sides
                // counts as equal. label is not compared, so a changed label alone is overwritten
                // rather than rejected.
                require(
                    listOf("methodId", "channelCode", "channelId", "typeCode", "type", "scan", "accounting")
                        .all { field -> it.opt(field)?.toString() == document.opt(field)?.toString() }
                ) { "PAYMENT_RECEIPT_IDENTITY_CONFLICT" }
                // Without this copy, the freshly built document would drop a status set earlier by
                // recordQuery or recordPaidPush.
                it.optString("verifiedStatus").takeIf(String::isNotBlank)?.let { status ->
                    document.put("verifiedStatus", status)
                }
                // A stored result already marked PAID forces verifiedStatus to PAID, overriding
                // any copied query status.
                if (existing.payStatus == PayStatus.PAID) {
                    document.put("verifiedStatus", "PAID")
                }
            }
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, document.toString()))
        }
    }

    /**
     * Returns the stored payment only when its id, shop, transaction id (the invoice) and channel
     * code all match. A missing receipt is rebuilt or rejected by requireReceipt.
     */
    fun requireScanIdentity(
        paymentId: Long,
        invoice: String,
        channelCode: String,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ): RemotePaymentResult {
        requireMaster(token)
        require(paymentId > 0L && invoice.isNotBlank() && channelCode.isNotBlank())
        val receipt = requireReceipt(paymentId, token, database)
        val payment = PaymentBackendCommands.decodeResult(receipt.getJSONObject("payment"))
        require(
            payment.id == paymentId && payment.shopId == token.shopId &&
                payment.transactionId == invoice &&
                receipt.getString("channelCode") == channelCode
        ) { "PAYMENT_SCAN_IDENTITY_MISMATCH" }
        return payment
    }

    fun recordQuery(
        paymentId: Long,
        status: ScanPaymentQueryStatus,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ) {
        requireMaster(token)
        ShopScopedDatabaseTransaction.run(database, token, { requireMaster(token) }) {
            val key = key(token.shopId, paymentId)
            // Unlike recordPaidPush, a missing receipt throws here instead of being skipped.
            val receipt = requireNotNull(database.coreKeyValueDao().getByKey(key))
                .let { JSONObject(it.value) }
            // A confirmed payment is never downgraded by a later query result.
            if (receipt.optString("verifiedStatus") != "PAID") {
                // Stores the enum constant's name as the status text.
                receipt.put("verifiedStatus", status.name)
            }
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, receipt.toString()))
        }
    }

    /**
     * Does nothing when no receipt exists for the payment. A null or blank transactionId skips the
     * transaction id comparison.
     */
    fun recordPaidPush(
        orderId: Long,
        paymentId: Long,
        transactionId: String?,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ) {
        requireMaster(token)
        require(orderId > 0L && paymentId > 0L)
        ShopScopedDatabaseTransaction.run(database, token, { requireMaster(token) }) {
            val key = key(token.shopId, paymentId)
            val entity = database.coreKeyValueDao().getByKey(key) ?: return@run
            val receipt = JSONObject(entity.value)
            val payment = PaymentBackendCommands.decodeResult(receipt.getJSONObject("payment"))
            require(
                payment.id == paymentId && payment.shopId == token.shopId &&
                    payment.orderId == orderId &&
                    (transactionId.isNullOrBlank() || payment.transactionId == transactionId)
            ) { "PAYMENT_RECEIPT_IDENTITY_CONFLICT" }
            receipt.put("verifiedStatus", "PAID")
            // Authority is checked once more after decoding and validation, right before the
            // write.
            requireMaster(token)
            database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(key, receipt.toString()))
        }
    }

    /**
     * Checks run in order: payment identity and non-preShow, then the frozen channel fields, then
     * scan identity, and finally a PAID status. Each failing group reports its own message.
     */
    fun requirePaid(
        payment: PendingOrderPayment,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ) {
        requireMaster(token)
        val receipt = requireReceipt(payment.paymentId, token, database)
        val result = PaymentBackendCommands.decodeResult(receipt.getJSONObject("payment"))
        require(
            result.id == payment.paymentId && result.shopId == token.shopId &&
                result.orderId == payment.orderId &&
                receipt.getLong("methodId") == payment.paymentMethodId &&
                !result.preShow
        ) { "PAYMENT_RECEIPT_IDENTITY_MISMATCH" }
        require(
            (if (receipt.isNull("channelId")) null else receipt.getLong("channelId")) ==
                payment.channelId &&
                receipt.getString("typeCode") == payment.channelTypeCode &&
                receipt.getString("type") == payment.channelType &&
                receipt.getBoolean("scan") == payment.scanPayment &&
                receipt.getBoolean("accounting") == payment.isAccountingPayment
        ) { "PAYMENT_FROZEN_CHANNEL_MISMATCH" }
        // Since && binds tighter than ||, the transaction id and channel code are compared only
        // for scan payments.
        require(!payment.scanPayment || result.transactionId == payment.transactionId &&
            receipt.getString("channelCode") == payment.transactionChannelCode) {
            "PAYMENT_SCAN_IDENTITY_MISMATCH"
        }
        require(result.payStatus == PayStatus.PAID ||
            receipt.optString("verifiedStatus") == "PAID") {
            // Throwing inside the message lambda makes an unconfirmed payment raise
            // OrderMutationRejectedException instead of IllegalArgumentException.
            throw OrderMutationRejectedException(
                "PAYMENT_NOT_CONFIRMED_BY_MASTER",
                "PAYMENT_NOT_CONFIRMED_BY_MASTER",
                true,
            )
        }
    }

    /**
     * Throws IllegalStateException with "MASTER_CHANGED" once order-mutation authority is no
     * longer local.
     */
    private fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) { "MASTER_CHANGED" }
    }

    /**
     * The published binding is checked before and after the lookup, so a binding change during the
     * fallback write is caught before returning.
     */
    internal fun requireReceipt(
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase(),
    ): JSONObject {
        ShopDataScope.requirePublishedBinding(token)
        val dao = database.coreKeyValueDao()
        val key = key(token.shopId, paymentId)
        // Falls back to the receipt recorded with the payment creation intent.
        val raw = dao.getByKey(key)?.value ?: run {
            // A null intent receipt fails with "PAYMENT_RECEIPT_MISSING".
            val (payment, channel) = requireNotNull(
                PaymentCreationIntentCoordinator.recordedRemoteReceipt(
                    database,
                    token,
                    paymentId,
                )
            ) { "PAYMENT_RECEIPT_MISSING" }
            // record runs its own master checks, so this fallback can throw where a plain read
            // would not.
            record(payment, channel, token, database)
            requireNotNull(dao.getByKey(key)).value
        }
        ShopDataScope.requirePublishedBinding(token)
        return JSONObject(raw)
    }

    private fun key(shopId: Long, paymentId: Long) = "$PREFIX$shopId:$paymentId"
}
