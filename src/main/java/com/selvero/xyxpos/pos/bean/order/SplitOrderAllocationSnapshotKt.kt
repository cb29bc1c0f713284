/*
 * Turns split-order cards into a normalized list of snapshots so two allocations can be compared
 * with equals. Cards whose sort is -1 are dropped, as are cards with no positive order id and no
 * items. Dishes, packages and snapshots are each sorted by id.
 */
@file:JvmName("SplitOrderAllocationSnapshotKt")

package com.selvero.xyxpos.pos.bean.order

fun captureSplitOrderAllocation(cards: List<SplitOrderCardData>): List<SplitOrderAllocationSnapshot> {
    // Dish quantities pass through stripTrailingZeros, so 2.0 and 2.00 both become 2 and compare
    // equal; null ids sort first under sortedBy.
    return cards.asSequence()
        .filter { card ->
            val isSystemCard = card.sort == -1
            !isSystemCard && (card.orderId > 0 || card.hasItems)
        }
        .map { card ->
            SplitOrderAllocationSnapshot(
                orderId = card.orderId,
                dishes = card.dishes
                    .map { dish -> dish.id to dish.quantity?.stripTrailingZeros() }
                    .sortedBy { it.first },
                packages = card.packageItems
                    .map { item -> item.id to item.quantity }
                    .sortedBy { it.first },
            )
        }
        .sortedBy { it.orderId }
        .toList()
}
