/*
 * Forwards every call to one private ledger, so the whole process shares a single revision map
 * keyed by shop.
 */
package com.selvero.xyxpos.core.data.handover

import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide holder of the per-shop handover data revisions.
 */
object HandoverDataChangeStore {
    private val ledger = HandoverDataRevisionLedger()

    val revisionByShopState: StateFlow<Map<Long, HandoverDataRevision>> = ledger.revisionByShop

    /**
     * Runs commit first and advances the revision only if commit returns without throwing. A
     * non-positive shopId fails before commit runs.
     */
    fun <T> recordAfterSuccessfulCommit(
        shopId: Long,
        source: HandoverDataChangeSource,
        commit: () -> T,
    ): T = ledger.recordAfterSuccessfulCommit(shopId, source, commit)

    fun advanceCommittedChange(
        shopId: Long,
        source: HandoverDataChangeSource,
    ): HandoverDataRevision = ledger.advanceCommittedChange(shopId, source)

    /**
     * Returns null without advancing when committedShopId is null or not positive, or differs from
     * activeShopId.
     */
    fun advanceCommittedChangeIfActiveShop(
        committedShopId: Long?,
        activeShopId: Long?,
        source: HandoverDataChangeSource,
    ): HandoverDataRevision? = ledger.advanceCommittedChangeIfActiveShop(
        committedShopId = committedShopId,
        activeShopId = activeShopId,
        source = source,
    )

    /**
     * A shop that is unknown, or was evicted past the eight-shop limit, yields an all-zero
     * revision.
     */
    fun currentRevision(shopId: Long): HandoverDataRevision = ledger.current(shopId)
}
