/*
 * Looks up order rows for a raw string through PickupScanMapper.find and reads the clock when
 * invoked, not at construction; the scope argument is unused.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.pickup.PickupOrder
import kotlinx.coroutines.CoroutineScope

internal class ScanOrderFinder(
    private val orders: List<PickupOrder>,
    private val raw: String,
) : suspend (CoroutineScope) -> List<PickupOrderUiState> {
    override suspend operator fun invoke(scope: CoroutineScope) = PickupScanMapper.find(
        orders,
        raw,
        System.currentTimeMillis(),
    )
}
