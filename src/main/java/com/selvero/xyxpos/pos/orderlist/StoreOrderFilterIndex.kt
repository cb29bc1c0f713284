/*
 * Holds per-order filter entries for one shop and revision snapshot, and matches checks whether
 * the index can be reused.
 */
package com.selvero.xyxpos.pos.orderlist

/**
 * 一组订单快照对应的筛选索引。
 */
internal data class StoreOrderFilterIndex(
    val shopId: Long,
    val orderRevision: Long,
    val orderRevisions: Map<Long, Long>,
    val entries: Map<Long, StoreOrderFilterIndexEntry>
) {
    fun matches(
        expectedShopId: Long,
        expectedOrderRevisions: Map<Long, Long>,
        expectedOrderRevision: Long
    ): Boolean {
        return shopId == expectedShopId &&
            orderRevision == expectedOrderRevision &&
            orderRevisions === expectedOrderRevisions
    }
}
