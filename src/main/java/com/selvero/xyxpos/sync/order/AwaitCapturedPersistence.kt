/*
 * Suspends until the capture's persistence has completed, then returns true.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture

internal suspend fun OrderCommandPresentationCapture.awaitPersistenceCompleted(): Boolean {
    persistenceCompleted.await()
    return true
}
