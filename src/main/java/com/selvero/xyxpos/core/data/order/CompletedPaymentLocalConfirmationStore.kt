/*
 * Keeps one frozen first-confirmation record for each shop and payment as a JSON string in the
 * Core Room key-value table. resolveOrCreateInCurrentTransaction validates the candidate and reads
 * any stored record through load. If a stored value cannot be decoded, it copies that value aside
 * under an audit key. It then lets resolveCompletedPaymentLocalConfirmation choose the winning
 * record, and writes only when no valid record was stored. The call must run inside an open Core
 * Room transaction, and the shop scope is checked before any read.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.shop.ShopCurrencyCalculation
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * 每个店铺和 paymentId 只保存一份首次确认标记；已有有效标记时沿用已有记录。
 */
object CompletedPaymentLocalConfirmationStore {
    /**
     * The v1 segment is part of every stored key, so changing this prefix makes existing records
     * unreachable by load.
     */
    private const val KEY_PREFIX = "completed_payment_local_confirmation:v1:"

    fun resolveOrCreateInCurrentTransaction(
        candidate: CompletedPaymentLocalConfirmation
    ): CompletedPaymentLocalConfirmation {
        candidate.requireValidCompletedPaymentLocalConfirmation()

        val shopId = candidate.shopId
        ShopDataScope.requireUnchanged(shopId)

        val database = CoreDatabaseManager.database
        check(database.inTransaction()) {
            "支付首次确认标记必须与正式支付处于同一个 Core Room 事务"
        }

        // Example key for shop 7 and payment 42: "completed_payment_local_confirmation:v1:7:42".
        val key = key(shopId, candidate.paymentId)
        // The raw row is read separately because load returns null both for a missing key and for
        // an undecodable value, and only the raw row tells them apart.
        val existingEntity = database.coreKeyValueDao().getByKey(key)
        val existing = load(database, shopId, candidate.paymentId)
        // The bad row is copied before the original key is overwritten below, so the undecodable
        // value survives under the "invalid.payment.audit:" key.
        if (existingEntity != null && existing == null) {
            // 无法解析的旧记录另存一份，便于排查
            database.coreKeyValueDao().insertOrReplace(
                existingEntity.copy(key = "invalid.payment.audit:$key")
            )
        }

        // Throws if a stored record conflicts with the candidate; otherwise the stored record
        // wins, so the first confirmation stays frozen.
        val effective = resolveCompletedPaymentLocalConfirmation(existing, candidate)
        // A valid stored record is never rewritten, even when the candidate carries a different
        // payTime, source or actor.
        if (existing == null) {
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(key = key, value = effective.encode())
            )
        }
        return effective
    }

    fun load(
        database: CoreRoomDatabase,
        shopId: Long,
        paymentId: Long
    ): CompletedPaymentLocalConfirmation? {
        // Ids must be positive, matching the validation rule applied to stored records.
        require(shopId > 0L && paymentId > 0L) { "支付首次确认标记查询身份无效" }
        ShopDataScope.requireUnchanged(shopId)
        val key = key(shopId, paymentId)
        val raw = database.coreKeyValueDao().getByKey(key)?.value
            ?: return null

        return try {
            raw.decodeAs(shopId, paymentId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The log message includes the raw stored string.
            diagnosticOrNull("payment_audit_decode") {
                CoreLogger.e(
                    tag = "PaymentAudit",
                    message = "本机支付审计不可用 shopId=$shopId paymentId=$paymentId raw=$raw",
                    throwable = error
                )
            }
            null
        }
    }

    /**
     * Validating before encoding means an invalid record is never written; enum fields are stored
     * by name.
     */
    private fun CompletedPaymentLocalConfirmation.encode(): String {
        requireValidCompletedPaymentLocalConfirmation()
        return JSONObject()
            .put("shopId", shopId)
            .put("orderId", orderId)
            .put("paymentId", paymentId)
            .put("canonicalAmount", canonicalAmount)
            .put("currencyScale", currencyScale)
            .put("currencyCalculation", currencyCalculation.name)
            .put("amountMinorUnit", amountMinorUnit)
            .put("payTime", payTime)
            .put("source", source.name)
            .put("actor", actor)
            .toString()
    }

    /**
     * Any parse failure, such as a missing field, a wrong type or an unknown enum name, becomes an
     * IllegalStateException. Validation failures become an IllegalArgumentException. load catches
     * both and returns null.
     */
    private fun String.decodeAs(
        expectedShopId: Long,
        expectedPaymentId: Long
    ): CompletedPaymentLocalConfirmation {
        val decoded = try {
            JSONObject(this).let { json ->
                CompletedPaymentLocalConfirmation(
                    shopId = json.getLong("shopId"),
                    orderId = json.getLong("orderId"),
                    paymentId = json.getLong("paymentId"),
                    canonicalAmount = json.getString("canonicalAmount"),
                    currencyScale = json.getInt("currencyScale"),
                    currencyCalculation = ShopCurrencyCalculation.valueOf(
                        json.getString("currencyCalculation")
                    ),
                    amountMinorUnit = json.getLong("amountMinorUnit"),
                    payTime = json.getString("payTime"),
                    source = PaymentRequestSource.valueOf(json.getString("source")),
                    actor = json.getString("actor")
                )
            }
        } catch (error: Throwable) {
            throw IllegalStateException("支付首次确认标记损坏", error)
        }

        decoded.requireValidCompletedPaymentLocalConfirmation()
        // Rejects a body that names a different shop or payment than the key it was stored under.
        require(
            decoded.shopId == expectedShopId &&
                decoded.paymentId == expectedPaymentId
        ) {
            "支付首次确认标记键值身份不一致"
        }
        return decoded
    }

    private fun key(shopId: Long, paymentId: Long): String =
        "$KEY_PREFIX$shopId:$paymentId"
}
