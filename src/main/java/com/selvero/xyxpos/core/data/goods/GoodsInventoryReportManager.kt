package com.selvero.xyxpos.core.data.goods

/**
 * Each lock is copied, so later reassignment on the originals does not alter the snapshot.
 */
internal fun freezeInventoryLockSnapshot(locks: List<GoodsInventoryLockRequest>): List<GoodsInventoryLockRequest> {
    return locks.map { it.copy() }
}

/**
 * A null, zero or negative shop id never allows recovery.
 */
internal fun canRecoverDirtyInventory(backendAvailable: Boolean, shopId: Long?): Boolean {
    return backendAvailable && shopId != null && shopId > 0L
}
