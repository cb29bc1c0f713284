/*
 * Puts order entities into a fixed sequence by their ids: the ids are reduced to positive,
 * distinct values in ascending order, then mapped back to entities.
 */
package com.selvero.xyxpos.core.data.order

object SplitOrderSequenceResolver {

    fun resolve(orders: List<OrderInfoEntity>): List<OrderInfoEntity> {
        val orderMap = orders.mapNotNull { order ->
            order.id?.let { orderId -> orderId to order }
        }.toMap()

        // Entities with a null id never enter the map, and for a duplicate id the map keeps the
        // last entity. Example: ids [5, null, -1, 3, 5] resolve to the entities for 3, then 5.
        return resolveOrderIds(orders.map(OrderInfoEntity::id)).mapNotNull(orderMap::get)
    }

    fun resolveOrderIds(orderIds: List<Long?>): List<Long> {
        return orderIds.filterNotNull()
            .filter { orderId -> orderId > 0L }
            .distinct()
            .sorted()
    }
}
