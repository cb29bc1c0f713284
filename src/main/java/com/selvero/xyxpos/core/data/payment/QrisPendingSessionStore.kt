/*
 * Stores pending QRIS payment sessions as JSON strings in one SharedPreferences file per shop,
 * with one entry per shop and order. save checks the session's shop, order and remote payment
 * identity before a synchronous commit. Reads parse each entry and check the same rules again, so
 * a damaged or mismatched entry raises an error instead of reading as "no session". loadAll and
 * findByRemotePayment scan the current shop's file, logging and skipping broken entries. Every
 * public method is synchronized on the object, so reads and writes from different threads do not
 * interleave.
 */
package com.selvero.xyxpos.core.data.payment

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.reset.captureResetStrings
import com.selvero.xyxpos.core.data.reset.clearResetStrings
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException

/**
 * save and remove call commit() so they can check that the write succeeded, and this suppresses
 * the lint hint that suggests apply() instead.
 */
@SuppressLint("ApplySharedPref")
object QrisPendingSessionStore {
    /**
     * The file name is this base plus "_" and the shop id, for example "qris_pending_sessions_7"
     * for shop 7.
     */
    private const val PREFERENCE_NAME = "qris_pending_sessions"
    /**
     * Marks session keys: parseStoredSessions ignores keys without it, and the reset snapshot
     * helpers receive it as their scope.
     */
    private const val SESSION_PREFIX = "session_v2_"

    @Synchronized
    fun save(session: QrisPendingSession) {
        // A session that has no positive payment id, no transaction id or no channel-specific data
        // cannot be resumed, so it is refused before anything is written.
        require(session.hasUsableRemotePayment()) { "QRIS 未决会话缺少可用的后台支付身份" }
        val paymentShopId = session.remotePayment.shopId
        // Reads apply the same shop check, so refusing a mismatch here keeps unreadable entries
        // out of the file.
        require(paymentShopId == session.shopId) {
            "QRIS 支付记录店铺不匹配：expected=${session.shopId}, actual=$paymentShopId"
        }
        // A remote payment with no order id is accepted, but one that names a different order is
        // refused.
        require(session.remotePayment.orderId == null || session.remotePayment.orderId == session.orderId) {
            "QRIS 支付记录订单不匹配：expected=${session.orderId}, actual=${session.remotePayment.orderId}"
        }
        // commit() writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException carrying this code; an existing entry for the same shop and order
        // is replaced.
        check(
            preferences(session.shopId).edit()
                .putString(
                    sessionKey(session.shopId, session.orderId),
                    serialize(session)
                )
                .commit()
        ) { "QRIS_SESSION_PERSIST_FAILED" }
    }

    @Synchronized
    fun load(orderId: Long): QrisPendingSession? {
        return loadForShop(ShopDataScope.requireCurrentShopId(), orderId)
    }

    @Synchronized
    fun load(shopId: Long, orderId: Long): QrisPendingSession? = loadForShop(shopId, orderId)

    private fun loadForShop(shopId: Long, orderId: Long): QrisPendingSession? {
        // Non-positive ids fail with IllegalArgumentException before any preferences file is
        // opened.
        require(shopId > 0L && orderId > 0L) { "QRIS 会话读取身份无效" }
        // A missing key is the only case that returns null; a stored value that fails any check
        // throws instead.
        val raw = preferences(shopId).getString(sessionKey(shopId, orderId), null) ?: return null
        val session = parse(raw)
        // The shop is fixed here, so the key comparison checks that the stored orderId equals the
        // requested one; for example, JSON saying order 43 under key "session_v2_7_42" fails.
        check(
            session.shopId == shopId &&
                sessionKey(shopId, orderId) == sessionKey(shopId, session.orderId)
        ) { "QRIS 未决会话存储身份不匹配" }
        check(session.remotePayment.shopId == shopId) { "QRIS 支付记录店铺不匹配" }
        check(
            session.remotePayment.orderId == null ||
                session.remotePayment.orderId == session.orderId
        ) { "QRIS 支付记录订单不匹配" }
        // This repeats save's precondition, so an entry that was stored without it still cannot be
        // resumed.
        check(session.hasUsableRemotePayment()) { "QRIS 未决会话缺少可恢复支付身份" }
        return session
    }

    @Synchronized
    fun loadAll(): List<QrisPendingSession> {
        val shopId = ShopDataScope.requireCurrentShopId()
        return parseStoredSessions(
            shopId = shopId,
            entries = preferences(shopId).all
        ) { key, raw, throwable ->
            CoreLogger.e("mPayment", "QRIS 会话隔离保留 shopId=$shopId key=$key raw=$raw", throwable)
        }
    }

    /**
     * Takes the entries and the failure callback as parameters, so it never reads or writes
     * preferences itself.
     */
    internal fun parseStoredSessions(
        shopId: Long,
        entries: Map<String, *>,
        onFailure: (key: String, raw: Any?, throwable: Exception) -> Unit
    ): List<QrisPendingSession> {
        // Flow: keep the prefixed keys, parse each one, drop failures after reporting them, then
        // sort by creation time with the oldest first.
        return entries
            .asSequence()
            .filter { it.key.startsWith(SESSION_PREFIX) }
            .mapNotNull { entry ->
                // A broken entry is reported and skipped instead of failing the whole load
                try {
                    // SharedPreferences can hold non-string values, and under a session key such a
                    // value counts as corruption.
                    val raw = entry.value as? String
                        ?: error("QRIS 未决会话持久类型损坏，必须人工核对")
                    parseStoredSession(raw, shopId, entry.key)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    onFailure(entry.key, entry.value, error)
                    null
                }
            }
            .sortedBy { it.createdAtMillis }
            .toList()
    }

    /**
     * Same checks as loadForShop, but it compares the key the entry was actually found under,
     * which catches entries filed under another order's key.
     */
    private fun parseStoredSession(raw: String, shopId: Long, key: String): QrisPendingSession {
        val session = parse(raw)
        check(
            session.shopId == shopId &&
                key == sessionKey(shopId, session.orderId)
        ) { "QRIS 未决会话存储身份不匹配" }
        check(session.remotePayment.shopId == shopId) { "QRIS 支付记录店铺不匹配" }
        check(
            session.remotePayment.orderId == null ||
                session.remotePayment.orderId == session.orderId
        ) { "QRIS 支付记录订单不匹配" }
        check(session.hasUsableRemotePayment()) { "QRIS 未决会话缺少可恢复支付身份" }
        return session
    }

    @Synchronized
    fun findByRemotePayment(paymentId: Long?, transactionId: String?): QrisPendingSession? {
        val shopId = ShopDataScope.requireCurrentShopId()
        // loadAll is sorted, so the oldest matching session wins; when paymentId is non-null,
        // transactionId plays no part in the match.
        return loadAll().firstOrNull {
            it.shopId == shopId &&
                it.resolveRemotePayment(
                    paymentId = paymentId,
                    transactionId = transactionId
                ) != null
        }
    }

    @Synchronized
    fun remove(shopId: Long, orderId: Long, paymentId: Long) {
        removeFromPreferences(
            shopId = shopId,
            orderId = orderId,
            paymentId = paymentId,
            storage = preferences(shopId)
        )
    }

    /**
     * The session is deleted only when its stored payment id equals paymentId, so removing with an
     * older payment id leaves a session that was since saved for the same order under a different
     * payment.
     */
    internal fun removeFromPreferences(
        shopId: Long,
        orderId: Long,
        paymentId: Long,
        storage: SharedPreferences
    ) {
        require(
            shopId > 0L &&
                orderId > 0L &&
                paymentId > 0L
        ) { "QRIS 会话删除身份无效" }
        val key = sessionKey(shopId, orderId)
        // Nothing stored means nothing to remove.
        val raw = storage.getString(key, null) ?: return
        // A corrupt entry throws here and is left in place rather than silently deleted.
        val session = parseStoredSession(raw = raw, shopId = shopId, key = key)
        if (session.remotePayment.id == paymentId) {
            check(storage.edit().remove(key).commit()) { "QRIS_SESSION_REMOVE_FAILED" }
        }
    }

    @Synchronized
    fun clearAll() {
        // Wipes the whole current-shop file through apply(), which is asynchronous and returns no
        // result, unlike the checked commits in save and remove.
        preferences(ShopDataScope.requireCurrentShopId()).edit().clear().apply()
    }

    @Synchronized
    internal fun captureResetSnapshot(): Map<String, String> {
        return preferences(ShopDataScope.requireCurrentShopId()).captureResetStrings(
            SESSION_PREFIX
        )
    }

    @Synchronized
    internal fun clearResetSnapshot(snapshot: Map<String, String>): Boolean {
        return preferences(ShopDataScope.requireCurrentShopId()).clearResetStrings(
            snapshot,
            SESSION_PREFIX
        )
    }

    /**
     * Remote payment fields are flattened into the top level: the session's shop goes under
     * "sessionShopId" and the payment's shop under "shopId". parse reads these exact names, so
     * renaming any of them makes existing entries unreadable.
     */
    internal fun serialize(session: QrisPendingSession): String {
        return JSON.toJSONString(
            JSONObject().apply {
                put("sessionShopId", session.shopId)
                put("orderId", session.orderId)
                put("methodId", session.methodId)
                put("amount", session.amount)
                put("changeAmount", session.changeAmount)
                put("deskId", session.deskId)
                // Stored by enum name and read back with valueOf, so renaming a constant breaks
                // stored sessions.
                put("source", session.source.name)
                put("finalizeSettlement", session.finalizeSettlement)
                put(
                    "channelSnapshot",
                    session.channelSnapshot.let { snapshot ->
                        JSONObject().apply {
                            put("paymentMethodId", snapshot.paymentMethodId)
                            put("channelId", snapshot.channelId)
                            put("label", snapshot.label)
                            put("channelTypeCode", snapshot.channelTypeCode)
                            put("channelType", snapshot.channelType)
                            put("transactionChannelCode", snapshot.transactionChannelCode)
                            put("scanPayment", snapshot.scanPayment)
                            put("isAccountingPayment", snapshot.isAccountingPayment)
                        }
                    }
                )
                put("createdAtMillis", session.createdAtMillis)
                put("paymentId", session.remotePayment.id)
                put("paymentOrderId", session.remotePayment.orderId)
                put("shopId", session.remotePayment.shopId)
                put("createBy", session.remotePayment.createBy)
                put("status", session.remotePayment.status)
                put("payNo", session.remotePayment.payNo)
                put("code", session.remotePayment.code)
                // Stored as the status value and read back through PayStatus.fromValue.
                put("payStatus", session.remotePayment.payStatus?.value)
                put("totalAmount", session.remotePayment.totalAmount)
                put("payType", session.remotePayment.payType)
                put("qrCode", session.remotePayment.qrCode)
                put("payName", session.remotePayment.payName)
                put("payTime", session.remotePayment.payTime)
                put("transactionId", session.remotePayment.transactionId)
                put("sync", session.remotePayment.sync)
                put("preShow", session.remotePayment.preShow)
            }
        )
    }

    /**
     * For example, shop 7 and order 42 give "session_v2_7_42".
     */
    private fun sessionKey(shopId: Long, orderId: Long): String {
        return "$SESSION_PREFIX${shopId}_$orderId"
    }

    internal fun parse(raw: String): QrisPendingSession {
        // Any failure, such as malformed JSON, an unknown source or a missing required field, is
        // rewrapped as an IllegalStateException, so callers never mistake a broken entry for an
        // absent one.
        return runCatching {
            val json = JSON.parseObject(raw)
            // getLongValue yields 0 when the field is missing, which the require further down
            // rejects.
            val orderId = json.getLongValue("orderId")
            val methodId = json.getLongValue("methodId")
            // A missing or unknown source makes valueOf throw.
            val source = QrisSessionSource.valueOf(json.getString("source").orEmpty())
            // Without this containsKey check, getBooleanValue would quietly turn a missing
            // decision into false.
            require(json.containsKey("finalizeSettlement")) { "QRIS 未决会话缺少结算决策" }
            val finalizeSettlement = json.getBooleanValue("finalizeSettlement")
            val channelJson = json.getJSONObject("channelSnapshot")
                ?: throw IllegalArgumentException("QRIS 未决会话缺少渠道快照")
            val channelSnapshot = OrderPaymentChannelSnapshot(
                paymentMethodId = channelJson.getLongValue("paymentMethodId"),
                channelId = channelJson.getLong("channelId"),
                label = channelJson.getString("label").orEmpty(),
                channelTypeCode = channelJson.getString("channelTypeCode").orEmpty(),
                channelType = channelJson.getString("channelType").orEmpty(),
                transactionChannelCode = channelJson.getString("transactionChannelCode"),
                scanPayment = channelJson.getBooleanValue("scanPayment"),
                isAccountingPayment = channelJson.getBooleanValue("isAccountingPayment")
            )
            // getLong is nullable here, and a zero or negative id is treated the same as a missing
            // one.
            val sessionShopId = json.getLong("sessionShopId")?.takeIf { it > 0L }
                ?: error("QRIS 未决会话缺少门店身份")
            val paymentShopId = json.getLong("shopId")?.takeIf { it > 0L }
                ?: error("QRIS 支付记录缺少门店身份")
            require(orderId > 0L && methodId > 0L) {
                "QRIS 未决会话缺少订单或支付方式身份"
            }
            QrisPendingSession(
                shopId = sessionShopId,
                orderId = orderId,
                methodId = methodId,
                amount = json.getBigDecimal("amount") ?: BigDecimal.ZERO,
                changeAmount = json.getBigDecimal("changeAmount") ?: BigDecimal.ZERO,
                deskId = json.getLong("deskId"),
                source = source,
                finalizeSettlement = finalizeSettlement,
                channelSnapshot = channelSnapshot,
                remotePayment = RemotePaymentResult(
                    createBy = json.getString("createBy"),
                    id = json.getLong("paymentId"),
                    orderId = json.getLong("paymentOrderId"),
                    shopId = paymentShopId,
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
                ),
                createdAtMillis = json.getLongValue("createdAtMillis")
            )
        }.getOrElse { throwable ->
            throw IllegalStateException("QRIS 未决会话损坏，禁止按无会话继续支付", throwable)
        }
    }

    private fun preferences(shopId: Long): SharedPreferences {
        // Non-positive shop ids are rejected before a file name is built from them.
        require(shopId > 0L) { "QRIS 会话存储缺少有效门店" }
        return CoreDatabaseManager.applicationContext.getSharedPreferences(
            "${PREFERENCE_NAME}_$shopId",
            Context.MODE_PRIVATE
        )
    }
}
