package com.selvero.xyxpos.core.data.handover

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HandoverDataRevisionLedger {
    private val mutableRevisionByShop = MutableStateFlow<Map<Long, HandoverDataRevision>>(emptyMap())
    val revisionByShop: StateFlow<Map<Long, HandoverDataRevision>> = mutableRevisionByShop.asStateFlow()

    fun <T> recordAfterSuccessfulCommit(
        shopId: Long,
        source: HandoverDataChangeSource,
        commit: () -> T,
    ): T {
        // Checked before commit runs, so a non-positive shop never commits.
        require(shopId > 0) { "交班数据版本缺少有效门店" }
        // Runs outside the lock; only the advance below is synchronized.
        val result = commit()
        advanceCommittedChange(shopId, source)
        return result
    }

    /**
     * Serializes the read-modify-write so two concurrent advances cannot both start from the same
     * map.
     */
    @Synchronized
    fun advanceCommittedChange(
        shopId: Long,
        source: HandoverDataChangeSource,
    ): HandoverDataRevision {
        require(shopId > 0) { "交班数据版本缺少有效门店" }
        val current = mutableRevisionByShop.value
        // A shop with no entry starts at zero, so its first ORDER_PAYMENT yields sequence 1 and
        // orderPaymentRevision 1.
        val revision = current[shopId] ?: HandoverDataRevision()
        val nextRevision = when (source) {
            HandoverDataChangeSource.ORDER_PAYMENT -> revision.copy(
                sequence = revision.sequence + 1,
                orderPaymentRevision = revision.orderPaymentRevision + 1,
            )
            HandoverDataChangeSource.MEMBER_RECHARGE -> revision.copy(
                sequence = revision.sequence + 1,
                memberRechargeRevision = revision.memberRechargeRevision + 1,
            )
            HandoverDataChangeSource.SHIFT_SNAPSHOT -> revision.copy(
                sequence = revision.sequence + 1,
                shiftSnapshotRevision = revision.shiftSnapshotRevision + 1,
            )
        }
        val updated = LinkedHashMap(current)
        // A plain put keeps an existing shop at its old position in a LinkedHashMap.
        // Remove first so the shop that received the newest commit is also the
        // most-recently-used entry when the bounded map evicts a stale shop.
        updated.remove(shopId)
        updated[shopId] = nextRevision
        // With 8 shops held, advancing a ninth drops the least recently advanced shop, which later
        // restarts from zero.
        while (updated.size > MAX_SHOP_REVISION_ENTRIES) {
            val oldestShopId = updated.keys.firstOrNull() ?: break
            updated.remove(oldestShopId)
        }

        // Publish after an atomic whole-map replacement; observers never merge
        // or read a partially updated shop entry.
        mutableRevisionByShop.value = updated.toMap()
        return nextRevision
    }

    fun advanceCommittedChangeIfActiveShop(
        committedShopId: Long?,
        activeShopId: Long?,
        source: HandoverDataChangeSource,
    ): HandoverDataRevision? {
        // A null, zero or negative shop returns null instead of throwing.
        val shopId = committedShopId?.takeIf { it > 0 } ?: return null
        // A null active shop never matches, so nothing advances.
        if (activeShopId != shopId) return null
        return advanceCommittedChange(shopId, source)
    }

    /**
     * Reads the last published map without locking.
     */
    fun current(shopId: Long): HandoverDataRevision = mutableRevisionByShop.value[shopId] ?: HandoverDataRevision()

    private companion object {
        /** Upper bound on the number of shops kept in the ledger. */
        const val MAX_SHOP_REVISION_ENTRIES = 8
    }
}
