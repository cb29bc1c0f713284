/*
 * Asks the lease registry to release a just-captured payment session at once. It returns true
 * whenever nothing more has to be released for this session and device.
 */
@file:JvmName("OrderPaymentSessionReleaseQueueKt")

package com.selvero.xyxpos.sync.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * 立即尝试释放刚捕获的支付会话。
 *
 * registry 接受释放，或当前租约已不存在、已不属于该 sessionId/sourceSn 时返回 true。
 */
internal fun releaseCapturedPaymentSession(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    sourceSn: String,
    registry: OrderPaymentSessionLeaseRegistry,
): Boolean {
    val decision = registry.release(
        database = database,
        token = token,
        shopId = token.shopId,
        orderId = orderId,
        sessionId = sessionId,
        holderSn = sourceSn,
    )
    val lease = decision.state?.lease
    // This returns false only when the lease still names this sessionId and sourceSn and the
    // release was refused. A missing lease, or one held by another session or device, counts as
    // done.
    return decision.accepted || lease == null || lease.sessionId != sessionId || lease.holderSn != sourceSn
}
