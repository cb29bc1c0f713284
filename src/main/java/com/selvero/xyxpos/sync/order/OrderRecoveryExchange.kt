/*
 * On the answering side, buildResponse loads one order, confirms it belongs to the token's shop,
 * and returns it encoded together with shopId, orderId and a found flag. On the receiving side,
 * applyResponse decodes that shape through decodeResponse, reserves an Inbox ledger entry under a
 * lease, and passes the snapshot to the caller's apply callback. Shop scope, origin and (when
 * applying) cancellation are checked again between every load, decode and apply step. If apply or
 * a later check fails, the reserved entry is marked failed and the original exception is rethrown.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncEventLedger
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Builds a destination-scoped order snapshot and binds the returned payload to its Inbox event. */
internal object OrderRecoveryExchange {
    fun buildResponse(
        orderId: Long,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        load: (Long) -> OrderSyncEnvelope?,
    ): JSONObject {
        // Non-positive ids are rejected before any scope check or load runs.
        require(orderId > 0L)
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
        val envelope = load(orderId)
        // Origin is checked both before and after the load, so a change that happens during the
        // load is caught before the result is used.
        validateOrigin()
        // A missing order is not an error and yields found=false. A loaded order must match both
        // the requested id and the token's shop: order 42 with deptId 7 under shop 7 passes, while
        // a null deptId always fails.
        envelope?.let { loaded ->
            val deptId: Long? = loaded.order.deptId
            require(loaded.order.id == orderId && deptId == token.shopId)
        }
        ShopDataScope.requireUnchanged(token)
        return JSONObject()
            .put("shopId", token.shopId)
            .put("orderId", orderId)
            .put("found", envelope != null)
            .apply {
                // The snapshot key is present only when found is true, which is the pairing
                // decodeResponse expects.
                if (envelope != null) put("snapshot", OrderSyncCodec.encode(envelope))
            }
    }

    suspend fun applyResponse(
        database: CoreRoomDatabase,
        response: JSONObject,
        orderId: Long,
        token: ShopDataScopeToken,
        masterSn: String,
        validateOrigin: () -> Unit,
        apply: suspend (String, OrderSyncEnvelope, String, Long) -> Unit,
    ): Boolean {
        // The caller's context, so cancellation of the caller is observed during validation.
        val execution = coroutineContext
        return withContext(Dispatchers.IO) {
            // This runs before and after decoding, after reserving the entry, and after apply, so
            // a cancelled caller or a changed shop binding stops the work between steps.
            fun validate() {
                execution.ensureActive()
                ShopDataScope.requirePublishedBinding(token)
                validateOrigin()
            }

            validate()
            val envelope = decodeResponse(response, orderId, token.shopId, masterSn)
            validate()
            // A found=false response returns false without touching the ledger.
            if (envelope == null) return@withContext false
            // A fresh random id for each application means repeated recoveries of the same order
            // get separate ledger entries.
            val eventId = "order-recovery-${UUID.randomUUID()}"
            val leaseReceivedAt = SyncEventLedger.reserveIncomingWithLease(
                database = database,
                expectedShopToken = token,
                eventId = eventId,
                shopId = token.shopId,
                sourceSn = masterSn,
                eventType = "ORDER_RECOVERY",
            ).leaseReceivedAtMillis
            // The lease timestamp identifies this reservation and is needed to mark it failed
            // later.
            requireNotNull(leaseReceivedAt)

            try {
                validate()
                apply(response.getString("snapshot"), envelope, eventId, leaseReceivedAt)
                validate()
                true
            } catch (throwable: Exception) {
                try {
                    SyncEventLedger.markIncomingFailedWithLease(
                        database = database,
                        expectedShopToken = token,
                        eventId = eventId,
                        shopId = token.shopId,
                        leaseReceivedAtMillis = leaseReceivedAt,
                        error = throwable.message.orEmpty(),
                    )
                } catch (cleanup: Exception) {
                    // When cleanup also fails, its exception is attached to the original as
                    // suppressed and logged, and the original exception still propagates.
                    if (cleanup !== throwable) throwable.addSuppressed(cleanup)
                    logSyncFailure(
                        tag = "OrderRecoveryExchange",
                        context = "订单恢复失败后的 Inbox 收尾失败，保留原始异常",
                        raw = "eventId=$eventId lease=$leaseReceivedAt token=$token masterSn=$masterSn response=$response",
                        failure = throwable,
                    )
                }
                throw throwable
            }
        }
    }

    internal fun decodeResponse(
        response: JSONObject,
        orderId: Long,
        shopId: Long,
        masterSn: String,
    ): OrderSyncEnvelope? {
        // For example, shop 7, order 42 and a non-blank masterSn must all match the response's
        // shopId and orderId.
        require(orderId > 0L && shopId > 0L && masterSn.isNotBlank())
        require(response.getLong("shopId") == shopId)
        require(response.getLong("orderId") == orderId)
        // found=false returns null before the snapshot key is read.
        if (!response.getBoolean("found")) return null
        val payload = response.getString("snapshot")
        val envelope = OrderSyncCodec.decode(payload)
        // Command-id consistency is checked against the raw payload as well as the decoded
        // envelope.
        OrderSyncCodec.requireCommandId(payload, envelope)
        require(envelope.taskType == "order_sync")
        val deptId: Long? = envelope.order.deptId
        require(envelope.order.id == orderId && deptId == shopId)
        // Both the source and the leader serial must equal the expected master.
        require(envelope.sourceSn == masterSn && envelope.leaderSn == masterSn)
        return envelope
    }
}
