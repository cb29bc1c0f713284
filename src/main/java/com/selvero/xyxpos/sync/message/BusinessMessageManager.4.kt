package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncPayloadType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class BusinessMessageManager(
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val localShopIdProvider: () -> Long?,
    private val localShopTokenProvider: () -> ShopDataScopeToken,
    private val scope: CoroutineScope,
    private val eventLedger: BusinessMessageEventLedger,
    private val withUnchangedShopScope: (
        ShopDataScopeToken,
        () -> Unit
    ) -> Unit,
    private val handlers: LinkedHashMap<BusinessMessageType, MutableList<BusinessMessageHandler>> = linkedMapOf(),
    private val incomingAdmission: BusinessIncomingAdmission,
    private val acknowledgementQueue: BusinessAcknowledgementQueue
) {

    private fun retireSupersededEvent(
        database: CoreRoomDatabase,
        expectedShopToken: ShopDataScopeToken?,
        event: SyncOutboxEntity,
        reason: String
    ) {
        // Throws IllegalStateException when the ledger reports the retirement was not stored.
        check(eventLedger.retireSuperseded(database, expectedShopToken, event)) {
            "\u65e7\u6d88\u606f\u9000\u4f11\u672a\u843d\u5e93 reason=$reason event=$event"
        }
        CoreLogger.i(TAG, "business outbox superseded reason=$reason event=$event")
    }

    /**
     * Returns false only when the payload is not DATA or the codec yields null; every other path
     * returns true, so the message counts as consumed even when it is dropped or deferred.
     */
    fun handleIncoming(
        syncMessage: SyncMessage,
        decodedMessage: BusinessMessage? = null
    ): Boolean {
        val body = syncMessage.payload.body
        if (syncMessage.payload.type != SyncPayloadType.DATA) {
            return false
        }
        // A decode exception is logged and consumed (true), while a null decode returns false so
        // other consumers can take the message. Cancellation is rethrown.
        val message = decodedMessage ?: runCatching {
            BusinessMessageCodec.decodeOrNull(body, syncMessage.shopId)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                TAG,
                "business message decode failed shopId=${syncMessage.shopId} source=${syncMessage.fromSn} body=$body",
                error
            )
        }.getOrElse { return true } ?: return false
        val currentShopId = localShopIdProvider()
        if (currentShopId == null || message.shopId != currentShopId) {
            CoreLogger.w(
                TAG,
                "business message ignored because shop mismatch type=${message.type}, currentShopId=$currentShopId, messageShopId=${message.shopId}"
            )
            return true
        }

        // Any failure here, including a replaced sync manager, drops the message as consumed.
        // Cancellation is not rethrown in this block.
        val token = runCatching {
            val messageToken = message.receivedShopScopeToken ?: localShopTokenProvider()
            withUnchangedShopScope(messageToken) {}
            requireReceivedRuntime(message)
            messageToken
        }.onFailure { error ->
            CoreLogger.e(TAG, "business message receive scope is unavailable token=${message.receivedShopScopeToken} message=$message", error)
        }.getOrElse { return true }
        // A fallback local token may belong to another shop by now, so the token's shop must equal
        // the message's shop.
        if (token.shopId != message.shopId) {
            CoreLogger.w(TAG, "business message ignored because shop changed before queue type=${message.type}")
            return true
        }
        message.receivedShopScopeToken = token
        message.receivedFromSn = syncMessage.fromSn.takeIf { it.isNotBlank() }
        message.credentialReceipt = syncMessage.credentialReceipt
        // The database is captured at receipt and the scope is rechecked afterwards, so the
        // captured database belongs to the same unchanged shop scope as the token.
        if (referencesBusinessDatabaseGeneration(message.type) || message.type.requiresPersistentLedger() || message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            runCatching {
                if (message.receivedDatabase == null) {
                    message.receivedDatabase = CoreDatabaseManager.getDatabase()
                }
                ShopDataScope.requireUnchanged(token)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "\u4e1a\u52a1\u6d88\u606f\u539f\u6570\u636e\u5e93\u672a\u53d6\u5f97 token=$token message=$message", error)
            }.getOrElse { return true }
        }
        if (message.type == BusinessMessageType.BUSINESS_MESSAGE_ACK) {
            // A refused offer is still consumed; the original outbox entry stays pending.
            if (!acknowledgementQueue.offer(message)) {
                CoreLogger.w(
                    TAG,
                    "business ACK admission deferred; original outbox remains pending message=$message"
                )
            }
            return true
        }
        if (message.type == BusinessMessageType.UNKNOWN) {
            CoreLogger.w(
                TAG,
                "business message ignored because type is unsupported type=${BusinessMessageCodec.peekTypeName(body)}, messageId=${message.messageId}"
            )
            return true
        }
        // 捕获当前已经注册的处理器。
        val matchedHandlers = handlers[message.type].orEmpty().toList()
        if (matchedHandlers.isEmpty() && !canRelayIncomingMessage(message)) {
            CoreLogger.i(TAG, "business message no handler type=${message.type}")
            return true
        }

        // A null permit means no processing and no processing ACK, yet the message is still
        // consumed.
        val admissionPermit = incomingAdmission.acquire(message) ?: run {
            CoreLogger.w(
                TAG,
                "business admission deferred; no processing ACK message=$message"
            )
            return true
        }
        scope.launchIsolated {
            processIncomingMessage(message, matchedHandlers)
        }.invokeOnCompletion { admissionPermit.invoke() }
        return true
    }

    private fun requireReceivedRuntime(message: BusinessMessage) {
        val received = message.receivedSyncManager ?: return
        // This is an identity check, and it only runs when the message recorded a receiving
        // manager.
        if (syncManagerProvider() !== received) {
            throw kotlin.coroutines.cancellation.CancellationException(
                "\u4e1a\u52a1\u6d88\u606f\u63a5\u6536\u5b9e\u4f8b\u5df2\u66ff\u6362 token=${message.receivedShopScopeToken} message=$message"
            )
        }
    }

    private companion object {
        const val TAG = "BusinessMessageManager"
    }
}
