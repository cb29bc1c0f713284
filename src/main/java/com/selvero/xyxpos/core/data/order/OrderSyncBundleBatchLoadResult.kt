/*
 * Holds the result of loading sync bundles for many orders, keyed by order id; failures default to
 * empty.
 */
package com.selvero.xyxpos.core.data.order

data class OrderSyncBundleBatchLoadResult(
    val bundlesByOrderId: Map<Long, OrderSyncBundle>,
    val incompleteReasonsByOrderId: Map<Long, String>,
    val missingOrderIds: Set<Long>,
    val failuresByOrderId: Map<Long, Exception> = emptyMap(),
)
