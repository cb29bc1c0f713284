/*
 * Builds the page's order rows from one captured snapshot as a suspending function, with the
 * filter, collected flag and time fixed at construction and the timeout taken from the snapshot's
 * rules.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.pickup.PickupSnapshot
import kotlinx.coroutines.CoroutineScope

internal class PageOrderRowsLoader(
    private val snapshot: PickupSnapshot,
    private val showCollected: Boolean,
    private val filter: String,
    private val now: Long,
) : suspend (CoroutineScope) -> List<PickupOrderUiState> {
    /**
     * The scope argument is unused, so the result depends only on the captured values.
     */
    override suspend operator fun invoke(scope: CoroutineScope) = PickupPresentationMapper.pageOrders(
        snapshot.orders,
        showCollected,
        filter,
        now,
        snapshot.rules.orderTimeoutMinutes,
    )
}
