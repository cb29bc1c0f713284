/*
 * Wraps the enqueue of a pending payment-session release, turning any exception from the queue
 * into OrderPaymentSessionReleaseNotRecordedException built from the original exception.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionReleaseNotRecordedException
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.payment.OrderPaymentSessionReleaseQueue

internal fun enqueueOrderPaymentSessionRelease(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    sessionId: String,
    localSn: String
): CoreKeyValueEntity = try {
    OrderPaymentSessionReleaseQueue.enqueue(database, token, orderId, sessionId, localSn)
} catch (e: Exception) {
    // Only Exception is caught, so Errors such as OutOfMemoryError pass through unwrapped.
    throw OrderPaymentSessionReleaseNotRecordedException(e)
}
