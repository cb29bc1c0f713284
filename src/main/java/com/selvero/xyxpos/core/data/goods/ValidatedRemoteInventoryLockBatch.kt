/*
 * Carries a namespaced owner id, its lock requests and a lease-refresh flag.
 */
package com.selvero.xyxpos.core.data.goods

data class ValidatedRemoteInventoryLockBatch(
    val namespacedOwnerId: String,
    val requests: List<GoodsInventoryLockRequest>,
    val refreshLease: Boolean
)
