/*
 * Filters work items by a case-insensitive substring match against item fields, the item's order
 * fields and a desk name looked up by order id. A match on any single field keeps the item, and
 * the result keeps the input order.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.OrderInfoEntity

object KdsSearchPolicy {

    fun filterItems(
        items: List<KdsWorkItem>,
        orderMap: Map<Long, OrderInfoEntity>,
        deskNamesByOrderId: Map<Long, String> = emptyMap(),
        query: String
    ): List<KdsWorkItem> {
        val keyword = query.trim()
        // A blank or whitespace-only query returns the original list unchanged.
        if (keyword.isBlank()) return items
        return items.filter { item ->
            val order = item.orderId?.let(orderMap::get)
            matchesCandidates(
                query = keyword,
                candidates = listOf(
                    item.id?.toString(),
                    item.detailId?.toString(),
                    item.goodsId?.toString(),
                    item.packageId?.toString(),
                    item.packageChildLines.joinToString("\n"),
                    item.orderId?.toString(),
                    item.name,
                    item.specName,
                    item.code,
                    item.categoryName,
                    item.unitName,
                    item.practiceItems,
                    item.ingredientItems,
                    item.remark,
                    order?.id?.toString(),
                    order?.orderSn,
                    order?.takeNo,
                    order?.orderSource,
                    order?.remark,
                    item.orderId?.let { deskNamesByOrderId[it] },
                    order?.deskRecordId?.toString(),
                    order?.deskId?.toString(),
                    order?.serviceStaffName
                )
            )
        }
    }

    /**
     * Trims and checks blankness again so it can be called on its own; a blank query matches
     * everything.
     */
    internal fun matchesCandidates(
        query: String,
        candidates: Iterable<String?>
    ): Boolean {
        val keyword = query.trim()
        if (keyword.isBlank()) return true
        // Null candidates never match. For example, query "a12" matches orderSn "XA1203".
        return candidates.any { candidate ->
            candidate?.contains(keyword, ignoreCase = true) == true
        }
    }
}
