/*
 * Finishes an unpaid remote payment by ending creation and releasing the order's local payment
 * session, unless the registry snapshot or the local commit check shows there is nothing to do.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

suspend fun finishUnpaidRemotePaymentSession(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    registry: OrderPaymentLocalSessionRegistry,
    shopId: Long,
    orderId: Long,
    paymentId: Long,
    isLocallyCommitted: () -> Boolean,
    finishCreation: suspend () -> Unit,
    release: suspend (String) -> Boolean,
    onFailure: (Exception) -> Unit
) {
    val snapshot = registry.snapshot(
        database = database,
        token = token,
        shopId = shopId,
        orderId = orderId
    )
    // Returns early when this payment is already the committed one and its phase is past ACQUIRED;
    // a null snapshot compares unequal and falls through.
    if (
        snapshot?.commitPaymentId == paymentId &&
        snapshot.phase != OrderPaymentLocalSessionPhase.ACQUIRED
    ) {
        return
    }
    if (isLocallyCommitted()) return

    // 先结束创建流程，再释放本地支付会话；释放失败时抛出异常。
    finishCreation()
    val settled = releaseLocalPaymentSession(
        database = database,
        token = token,
        registry = registry,
        shopId = shopId,
        orderId = orderId,
        expectedPaymentId = paymentId,
        release = release,
        onFailure = onFailure
    )
    // check throws IllegalStateException with the shop, order and payment ids when the release did
    // not settle.
    check(settled) {
        "支付终态本地清理未完成 shopId=$shopId orderId=$orderId paymentId=$paymentId"
    }
}
