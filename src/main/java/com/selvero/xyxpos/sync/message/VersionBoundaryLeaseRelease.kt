/*
 * Cleans up after a business message handler throws. If a persistent ledger reservation succeeded,
 * it writes the failure and lease back to the event ledger through the ledger phase. Any
 * write-back error is attached to the handler's throwable as suppressed. It then releases the
 * in-memory message and logs the failure. Ref parameters expose the caller's mutable reservation
 * state.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncInboxLeaseReservation
import com.selvero.xyxpos.core.log.CoreLogger
import kotlin.jvm.internal.Ref

internal suspend fun BusinessMessageManager.releaseVersionBoundaryLease(
    requiresPersistentLedger: Boolean,
    persistentReservationSucceeded: Ref.BooleanRef,
    message: BusinessMessage,
    throwable: Throwable,
    leaseReservation: Ref.ObjectRef<SyncInboxLeaseReservation>,
    incomingDatabase: CoreRoomDatabase?,
    incomingToken: ShopDataScopeToken?,
    persistentInboxEventId: String,
    splitVersionBoundary: Boolean
) {
    // 持久 ledger 已预留时，把失败原因连同租约写回 ledger；
    // 之后总是释放内存占位并记录 handler 失败。
    if (requiresPersistentLedger && persistentReservationSucceeded.element) {
        // runCatching keeps write-back errors from escaping, so the in-memory release and failure
        // log below still run.
        runCatching {
            processIncomingLedgerPhase(splitVersionBoundary, message, {
                // 租约令牌、入站数据库或入站店铺快照缺失时抛出，由外层 runCatching 记录。
                val releaseReceivedAtMillis = leaseReservation.element.leaseReceivedAtMillis
                    ?: error(
                        "持久业务消息失败回写缺少租约令牌 messageId=${message.messageId}"
                    )
                // The stored error falls back to a fixed text when the throwable's message is null
                // or blank.
                eventLedger.markIncomingFailedWithLease(
                    database = checkNotNull(incomingDatabase),
                    expectedShopToken = checkNotNull(incomingToken),
                    eventId = persistentInboxEventId,
                    shopId = message.shopId,
                    leaseReceivedAtMillis = releaseReceivedAtMillis,
                    error = throwable.message.orEmpty().ifBlank { "业务消息处理失败" }
                )
            })
        }.onFailure { ledgerFailure ->
            // 回写失败作为 suppressed 挂到原始 handler 异常上，不替换原始异常。
            if (ledgerFailure !== throwable) {
                // The identity check keeps the throwable from being added to itself, which
                // Throwable.addSuppressed rejects with IllegalArgumentException.
                throwable.addSuppressed(ledgerFailure)
            }
            CoreLogger.e("BusinessMessageManager", "business message lease release failed message=$message", ledgerFailure)
        }
    }
    // This runs whether the ledger write-back was skipped, succeeded or failed.
    releaseInMemoryMessage(message.messageId)
    logHandlerFailure(message, throwable)
}
