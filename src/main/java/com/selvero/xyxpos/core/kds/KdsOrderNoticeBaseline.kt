/*
 * Holds a kitchen display notice together with its item families, optional command removal
 * quantities and an optional move target, and converts it to and from JSON. removedItems works out
 * how much of each family's root quantity was removed, then has KdsQuantityAllocation split that
 * amount over the family's notice lines. decode rebuilds the object with the same keys that encode
 * writes, then checks it so that every family item can be found on the notice. Quantities are
 * stored as plain decimal strings.
 */
package com.selvero.xyxpos.core.kds

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

data class KdsOrderNoticeBaseline(
    val notice: KdsNotice,
    val families: List<KdsNoticeFamily>,
    val commandRemovalQuantities: Map<Long, BigDecimal> = emptyMap(),
    val commandMoveTarget: KdsNoticeMoveTarget? = null,
) {
    /**
     * Returns copies of notice lines that carry the removed amount, grouped family by family; a
     * line that has no entry in the allocation result is dropped. For example, family quantity 5
     * with 3 remaining gives a removal of 2, while 7 remaining gives max(-2, 0) = 0.
     */
    fun removedItems(remaining: Map<Long, BigDecimal>): List<KdsNoticeItem> {
        val itemsById = notice.items.associateBy { it.itemId }
        return families.flatMap { family ->
            val removalQuantity = if (commandRemovalQuantities.isNotEmpty()) {
                commandRemovalQuantities[family.rootItemId] ?: BigDecimal.ZERO
            } else {
                (family.quantity - (remaining[family.rootItemId] ?: BigDecimal.ZERO))
                    .max(BigDecimal.ZERO)
            }
            // Throws if a family lists an item that is not on the notice; the set check in decode
            // rules this out for decoded baselines.
            val familyLines = family.itemIds.map { itemId ->
                requireNotNull(itemsById[itemId])
            }
            val removedAmounts = KdsQuantityAllocation.removals(
                familyLines.map { line ->
                    KdsQuantitySlice(
                        itemId = line.itemId,
                        quantity = line.quantity,
                        process = line.process,
                    )
                },
                removalQuantity,
            )
            familyLines.mapNotNull { line ->
                removedAmounts[line.itemId]?.let { removedQuantity ->
                    line.copy(quantity = removedQuantity)
                }
            }
        }
    }

    /**
     * toPlainString keeps exponent notation out, so the BigDecimal(String) calls in decode read
     * the same values back.
     */
    fun encode(): String {
        val root = JSONObject()
            .put("notice", JSONObject(notice.encode()))
            .put(
                "families",
                JSONArray().apply {
                    families.forEach { family ->
                        put(
                            JSONObject()
                                .put("rootItemId", family.rootItemId)
                                .put("quantity", family.quantity.toPlainString())
                                .put("itemIds", JSONArray(family.itemIds)),
                        )
                    }
                },
            )
            .put(
                "commandRemovalQuantities",
                JSONArray().apply {
                    commandRemovalQuantities.forEach { (rootItemId, quantity) ->
                        put(
                            JSONObject()
                                .put("rootItemId", rootItemId)
                                .put("quantity", quantity.toPlainString()),
                        )
                    }
                },
            )
            .put(
                "commandMoveTarget",
                commandMoveTarget?.let {
                    JSONObject()
                        .put("deskId", it.deskId)
                        .put("tableName", it.tableName)
                } ?: JSONObject.NULL,
            )
        return root.toString()
    }

    companion object {
        /**
         * Throws on malformed JSON, unparseable numbers or any failed require, so a returned
         * baseline always meets the checks below.
         */
        fun decode(raw: String): KdsOrderNoticeBaseline {
            val root = JSONObject(raw)
            val familyArray = root.getJSONArray("families")
            val commandArray = root.getJSONArray("commandRemovalQuantities")
            val decoded = KdsOrderNoticeBaseline(
                notice = KdsNotice.decode(root.getJSONObject("notice").toString()),
                families = List(familyArray.length()) { index ->
                    val family = familyArray.getJSONObject(index)
                    val itemIdArray = family.getJSONArray("itemIds")
                    KdsNoticeFamily(
                        rootItemId = family.getLong("rootItemId"),
                        quantity = BigDecimal(family.getString("quantity")),
                        itemIds = List(itemIdArray.length()) { itemIdArray.getLong(it) },
                    )
                },
                commandRemovalQuantities = buildMap(commandArray.length()) {
                    repeat(commandArray.length()) { index ->
                        val entry = commandArray.getJSONObject(index)
                        put(
                            entry.getLong("rootItemId"),
                            BigDecimal(entry.getString("quantity")),
                        )
                    }
                },
                commandMoveTarget = when (root.get("commandMoveTarget")) {
                    JSONObject.NULL -> null
                    else -> root.getJSONObject("commandMoveTarget").let {
                        KdsNoticeMoveTarget(
                            deskId = it.getLong("deskId"),
                            tableName = it.getString("tableName"),
                        )
                    }
                },
            )
            require(
                decoded.commandMoveTarget == null ||
                        (decoded.commandMoveTarget.deskId > 0L &&
                                decoded.commandMoveTarget.tableName.isNotBlank()),
            )
            // Two entries for root 4, for example, give a map of size 1 against an array length of
            // 2, so decoding fails.
            require(decoded.commandRemovalQuantities.size == commandArray.length())
            require(
                decoded.commandRemovalQuantities.all { (_, quantity) -> quantity.signum() > 0 },
            )
            require(
                decoded.commandRemovalQuantities.all { (rootId, _) -> rootId > 0L },
            )
            // Family quantities may be zero but not negative, and root ids must be positive.
            require(
                decoded.families.all { family ->
                    family.rootItemId > 0L && family.quantity.signum() >= 0
                },
            )
            // Root ids are unique, each item belongs to exactly one family, and together the
            // families cover exactly the notice's items.
            require(decoded.families.map { it.rootItemId }.distinct().size == decoded.families.size)
            val familyItemIds = decoded.families.flatMap { it.itemIds }
            require(familyItemIds.distinct().size == familyItemIds.size)
            require(familyItemIds.toSet() == decoded.notice.items.map { it.itemId }.toSet())
            val quantityByItemId = decoded.notice.items.associateBy { it.itemId }
            // The line quantities in a family may not exceed the family quantity: lines of 2 and 3
            // under a family quantity of 4 fail, and under 5 they pass.
            decoded.families.forEach { family ->
                val familyTotal = family.itemIds.fold(BigDecimal.ZERO) { total, id ->
                    total + requireNotNull(quantityByItemId[id]).quantity
                }
                require(familyTotal <= family.quantity)
            }
            return decoded
        }
    }
}
