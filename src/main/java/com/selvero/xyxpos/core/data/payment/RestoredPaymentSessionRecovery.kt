/*
 * Runs before a payment session is acquired and frees the restored unbound session the registry
 * holds for this shop and order, unless a creation still needs recovery.
 */
package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Releases a restored, unbound payment session unless a creation still has to be recovered.
 */
internal suspend fun retireAbandonedPaymentSessionBeforeAcquire(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    registry: OrderPaymentLocalSessionRegistry,
    shopId: Long,
    orderId: Long,
    hasCreationToRecover: () -> Boolean,
    release: suspend (String) -> Boolean,
    onFailure: (Exception) -> Unit,
) {
    // No restored unbound session means nothing to release.
    val snapshot = registry.restoredUnboundSession(database, token, shopId, orderId) ?: return
    // The session is kept while a creation still has to be recovered.
    if (hasCreationToRecover()) return
    // The read snapshot and its sessionId go in as the expected values, and release and onFailure
    // are passed on unchanged.
    releaseLocalPaymentSession(
        database = database,
        token = token,
        registry = registry,
        shopId = shopId,
        orderId = orderId,
        expectedSessionId = snapshot.sessionId,
        expectedSnapshot = snapshot,
        release = release,
        onFailure = onFailure,
    )
}
