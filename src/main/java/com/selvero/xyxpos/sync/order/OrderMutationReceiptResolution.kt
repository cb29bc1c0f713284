/*
 * Decides whether an order outbox event already has a committed receipt, or whether it ended as a
 * single-target non-financial rejection. Both checks first check the scope token and the event's
 * shop, source and type. They then require the envelope to match the event's id, shop, source and
 * order, and a mismatch throws.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationReceiptStore
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.data.sync.SyncOutboxTargetFailureCodec

import org.json.JSONArray

internal object OrderMutationReceiptResolution {
    fun hasCommittedResult(
        database: CoreRoomDatabase,
        event: SyncOutboxEntity,
        token: ShopDataScopeToken,
        localSn: String,
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        if (
            event.shopId != token.shopId ||
            event.sourceSn != localSn ||
            event.eventType != "ORDER_SYNC_TASK_OUTBOX" ||
            !OrderMutationCodec.isMutationPayload(event.payloadJson)
        ) return false

        return ShopScopedDatabaseTransaction.run(database, token, {}) {
            // Re-reads the row inside the transaction, so a deleted row, or one whose shop, source
            // or payload changed after the caller read it, yields false.
            val current = database.syncLedgerDao().getOutbox(event.eventId) ?: return@run false
            if (current.shopId != token.shopId ||
                current.sourceSn != localSn ||
                current.payloadJson != event.payloadJson
            ) return@run false
            val envelope = OrderMutationCodec.decode(current.payloadJson)
            // Once the payloads match, an envelope that disagrees with its own row breaks an
            // invariant, so it throws instead of returning false.
            require(
                envelope.commandId == current.eventId &&
                    envelope.shopId == token.shopId &&
                    envelope.sourceSn == localSn &&
                    envelope.request.orderId.toString() == current.aggregateId,
            )
            // The lookup is keyed by order, command id, fingerprint and mutation type, and no
            // receipt means nothing has been committed yet.
            val result = OrderMutationReceiptStore.load(
                database,
                token,
                token.shopId,
                envelope.request.orderId,
                localSn,
                envelope.commandId,
                envelope.requestFingerprint,
                envelope.request.type,
            ) ?: return@run false
            // Both sides may be null, so a request without payment commit input needs a receipt
            // that has no payment id.
            require(result.paymentId == envelope.request.paymentCommitInput?.payment?.paymentId) {
                "正式收据支付编号与原命令不一致 commandId=${current.eventId}"
            }
            true
        }
    }

    fun isFinishedNonFinancialRejection(
        event: SyncOutboxEntity,
        envelope: OrderMutationEnvelope,
        token: ShopDataScopeToken,
        localSn: String,
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        // Only NEEDS_REVIEW order outbox events qualify, and only if no peer has acknowledged them
        // and no backend is required.
        if (
            event.shopId != token.shopId ||
            event.sourceSn != localSn ||
            event.peerAcknowledged ||
            event.backendRequired ||
            event.state != "NEEDS_REVIEW" ||
            event.eventType != "ORDER_SYNC_TASK_OUTBOX"
        ) return false
        require(
            envelope.commandId == event.eventId &&
                envelope.sourceSn == localSn &&
                envelope.shopId == token.shopId &&
                envelope.request.orderId.toString() == event.aggregateId,
        )
        // Payment commit, revocation and refund are never treated as finished here, whatever their
        // failure state.
        if (envelope.request.type in setOf(
                OrderMutationType.PAYMENT_COMMIT,
                OrderMutationType.REVOKE_PAYMENT,
                OrderMutationType.REFUND_ORDER,
            )
        ) return false
        // Any exception while parsing the target lists or the failure metadata yields false.
        return runCatching {
            val targets = JSONArray(event.targetSnsJson)
            val acknowledged = JSONArray(event.acknowledgedSnsJson)
            val failures = SyncOutboxTargetFailureCodec
                .decodeTerminalMetadataStrict(event.lastError)
            // For example, targets [A] with none acknowledged and one failure for A gives true,
            // while two targets, two failures or no failure metadata give false.
            val failure = failures?.singleOrNull()
            targets.length() == 1 &&
                acknowledged.length() == 0 &&
                failure != null &&
                failure.targetSn == targets.getString(0) &&
                failure.targetSn != "__local_outbox__"
        }.getOrDefault(false)
    }
}
