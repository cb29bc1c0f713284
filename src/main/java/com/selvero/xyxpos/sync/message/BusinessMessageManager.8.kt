package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncOutboxEntity
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.serialization.json.Json

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class BusinessMessageManager(
    private val scope: CoroutineScope,
    private val json: Json,
    private val syncManagerProvider: () -> MasterSlaveSyncManager?,
    private val processedMessageStore: ProcessedMessageStore = ProcessedMessageStore(),
    private val pendingAckExpiration: PendingAckExpiration = PendingAckExpiration(),
    private val handlerRegistry: BusinessMessageHandlerRegistry = BusinessMessageHandlerRegistry(),
    private val backendRequestExecutor: BusinessMessageHandlerRegistry.BackendRequestExecutor? = null,
    private val eventLedger: BusinessMessageEventLedger = BusinessMessageEventLedger(),
    private val shopScopeGuard: BusinessMessageShopScopeGuard = BusinessMessageShopScopeGuard()
) {
    private fun persistOutgoing(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        payloadJson: String,
        targetSns: Collection<String>,
        expectedShopToken: ShopDataScopeToken,
        requiresBackendReport: Boolean?
    ) {
        // The business key falls back from orderId to tableId to businessKey, and is an empty
        // string when all three are null. A non-null requiresBackendReport overrides the
        // role-based default.
        eventLedger.enqueueOutgoing(
            database = database,
            expectedShopToken = expectedShopToken,
            messageId = message.messageId,
            shopId = message.shopId,
            sourceSn = message.sourceSn,
            type = message.type.name,
            businessKey = message.orderId?.toString() ?: message.tableId?.toString() ?: message.businessKey ?: "",
            payloadJson = payloadJson,
            targetSns = targetSns,
            requiresBackendReport = requiresBackendReport ?: run {
                // A device known to be a non-host never reports to the backend itself.
                val localProfile = syncManagerProvider()?.latestRoleDecision?.localProfile
                // A null profile, from no sync manager or no role decision yet, counts as a
                // possible host, so only an explicit non-host skips the report policy.
                localProfile?.isHost != false && BusinessMessageBackendReportPolicy.requiresReport(message)
            }
        )
    }

    /**
     * The failure is recorded against the message and shop ids under the caller's expected shop
     * token.
     */
    private fun markDispatchFailed(
        database: CoreRoomDatabase,
        message: BusinessMessage,
        error: String,
        expectedShopToken: ShopDataScopeToken
    ) {
        eventLedger.markDispatchFailed(
            database = database,
            expectedShopToken = expectedShopToken,
            messageId = message.messageId,
            shopId = message.shopId,
            error = error
        )
    }

    /**
     * Both ledger persistence and durable acks resolve to requiresPersistentDelivery, so changing
     * that one rule changes both together.
     */
    private fun BusinessMessageType.requiresPersistentLedger(): Boolean =
        requiresPersistentDelivery()

    private fun BusinessMessageType.requiresDurableAck(): Boolean =
        requiresPersistentLedger()

    private companion object

    private data class InMemoryMessageReservation(
        val updatedAtMillis: Long,
        val processed: Boolean
    )

    private data class PendingBusinessReplay(
        val event: SyncOutboxEntity,
        val message: BusinessMessage,
        val payload: SyncPayload,
        val payloadBytes: Long,
        val targetSns: List<String>
    )

    /**
     * Equality rests only on targetSn, so replays for the same target share one key whatever their
     * message type.
     */
    private data class ReplayTargetBatchKey(
        val targetSn: String
    )
}
