/*
 * Plans the batch detail rows for each target order of a split by copying referenced source
 * details with a new order, lot number and id. First it checks shop and order ownership and that
 * detail ids are unique. Then it picks, for each referenced detail, the one order that keeps its
 * original id. Orders are then processed in ascending id, sharing a set of used ids so that ids
 * from newDetailId never repeat an existing or earlier generated id.
 */
package com.selvero.xyxpos.core.data.order

fun planSplitOrderBatches(
    shopId: Long,
    sourceDetails: List<OrderInfoDetailEntity>,
    referencedDetailIdsByOrder: Map<Long, Set<Long>>,
    newDetailId: (Long, Int) -> Long
): Map<Long, Map<Long, OrderInfoDetailEntity>> {
    require(shopId > 0L && referencedDetailIdsByOrder.keys.all { it > 0L })
    val sourceById = sourceDetails.associateBy { requireNotNull(it.id) }
    // associateBy keeps only the last entry per key, so a smaller map means two source details
    // share an id.
    require(sourceById.size == sourceDetails.size) { "拆单批次身份重复" }
    require(sourceDetails.all { it.deptId == shopId && (it.orderId ?: 0L) > 0L }) { "拆单批次店铺或订单归属无效" }
    // Source detail id -> every target order that references it
    val selectedDetailIds =
        referencedDetailIdsByOrder.flatMap { (orderId, ids) ->
            ids.map { detailId ->
                val source = sourceById[detailId] ?: throw IllegalArgumentException("拆单菜品缺少原批次")
                require((source.lotNum ?: 0) > 0) { "拆单原批次序号无效" }
                detailId to orderId
            }
        }.groupBy({ it.first }, { it.second })
    // The order that keeps the original detail id: its current order if referenced, otherwise the lowest order id
    val primaryOrderByDetailId = selectedDetailIds.mapValues { (detailId, orderIds) ->
        sourceById.getValue(detailId).orderId?.takeIf(orderIds::contains) ?: orderIds.minOrNull()!!
    }
    // The set is seeded with the source ids, so a generated id that equals an existing detail id
    // is rejected.
    val usedIds = sourceById.keys.toMutableSet()
    // The sorted map fixes the order of newDetailId calls and of the used-id checks.
    return referencedDetailIdsByOrder.toSortedMap().mapValues { (orderId, detailIds) ->
        val sourceDetails = detailIds.map { sourceById.getValue(it) }.sortedWith(
            compareBy<OrderInfoDetailEntity> { it.lotTime }
                .thenBy { it.lotNum }
                .thenBy { it.id }
        )
        // These are the lots the order already owns, used as the collision set for details moved
        // in from other orders.
        val sameOrderLots = sourceDetails
            .filter { it.orderId == orderId }
            .mapNotNull(OrderInfoDetailEntity::lotNum).toMutableSet()
        val detailMap = linkedMapOf<Long, OrderInfoDetailEntity>()
        sourceDetails.forEach { source ->
            val sourceId = requireNotNull(source.id)
            val samePrimaryOrder = source.orderId == orderId
            val preferredLot = requireNotNull(source.lotNum)
            // Lots moved in from another order get renumbered past the highest lot when they collide
            val lot = if (samePrimaryOrder || preferredLot !in sameOrderLots) preferredLot
            else (sameOrderLots.maxOrNull() ?: 0) + 1
            // The lot is recorded so that later moved-in details in this order see it.
            sameOrderLots += lot
            val detailId =
                if (primaryOrderByDetailId.getValue(sourceId) == orderId) sourceId else {
                    newDetailId(orderId, lot).also { id ->
                        require(id > 0L && usedIds.add(id)) { "拆单新批次主键重复" }
                    }
                }
            // The result is keyed by the original source id so callers can match each copy to its
            // source.
            detailMap[sourceId] = source.copy(id = detailId, orderId = orderId, lotNum = lot)
        }
        detailMap
    }
}
