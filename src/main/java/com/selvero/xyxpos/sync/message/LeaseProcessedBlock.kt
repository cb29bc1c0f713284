/*
 * Completes the processing of an incoming business message. If the persistent ledger is in use and
 * the earlier reservation succeeded, the lease timestamp from that shared reservation must still
 * hold in the event ledger before completion counts. The in-memory processed mark is then set on
 * every path that does not throw.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation

import kotlin.jvm.internal.Ref

internal class LeaseProcessedBlock(
    private val requiresPersistentLedger: Boolean,
    private val persistentReservationSucceeded: Ref.BooleanRef,
    private val leaseReservation: Ref.ObjectRef<SyncInboxLeaseReservation>,
    private val manager: BusinessMessageManager,
    private val incomingDatabase: CoreRoomDatabase?,
    private val incomingToken: ShopDataScopeToken?,
    private val persistentInboxEventId: String,
    private val message: BusinessMessage
) {
    suspend operator fun invoke() {
        if (requiresPersistentLedger && persistentReservationSucceeded.element) {
            val receivedAt = checkNotNull(leaseReservation.element.leaseReceivedAtMillis) {
                "持久业务消息取得处理权时缺少租约令牌 messageId=${message.messageId}"
            }
            val stillHeld = manager.eventLedger.markIncomingProcessedWithLease(
                checkNotNull(incomingDatabase),
                checkNotNull(incomingToken),
                persistentInboxEventId,
                message.shopId,
                receivedAt
            )
            // A false result means the lease no longer belongs to this handler, so it throws
            // before confirming completion or touching the in-memory mark.
            check(stillHeld) { "业务消息处理租约已失效，禁止旧处理器确认完成 messageId=${message.messageId}" }
        }
        manager.markInMemoryMessageProcessed(message.messageId)
    }
}
