/*
 * Decodes a JSON inventory-change message into a payload for one shop. Header fields are checked
 * first, and a bad header throws straight out of decode without reaching onItemFailure. Items are
 * then handled in two passes. The first pass parses each entry and records the target (type and
 * id) of any entry that fails. The second pass rejects every remaining item whose target was
 * recorded. Each rejection is reported through onItemFailure. By default that callback rethrows,
 * so the first bad item aborts the whole decode; a callback that returns instead makes decode drop
 * the item and go on.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.syncArray
import com.selvero.xyxpos.core.data.sync.syncBoolean
import com.selvero.xyxpos.core.data.sync.syncBooleanValue
import com.selvero.xyxpos.core.data.sync.syncInt
import com.selvero.xyxpos.core.data.sync.syncLong
import com.selvero.xyxpos.core.data.sync.syncLongValue
import java.util.concurrent.CancellationException

data class GoodsInventoryChangedSyncPayload(
    val shopId: Long,
    val trigger: String,
    val schemaVersion: Int = 4,
    val items: List<GoodsInventoryChangedItem> = emptyList()
) {
    companion object {
        fun decode(
            body: String,
            onItemFailure: (location: String, failure: Exception) -> Unit = { _, failure -> throw failure },
        ): GoodsInventoryChangedSyncPayload {
            val json = JSON.parseObject(body)!!
            // Zero, negative and missing shopId all fail with the same message.
            val payloadShopId = json.syncLong("shopId")
                ?.takeIf { it > 0L }
                ?: error("Missing valid inventory shopId")
            val schemaVersion = checkNotNull(json.syncInt("schemaVersion")) {
                "Missing inventory schemaVersion"
            }
            // Only schema 4 is accepted, which matches the class default.
            require(schemaVersion == 4) {
                "Unsupported inventory schemaVersion=$schemaVersion"
            }

            // Targets with an item that failed to parse; their remaining items are rejected as well.
            val invalidRelatedTargets = mutableSetOf<Pair<String, Long>>()
            val parsedItems = json.syncArray("items").orEmpty().withIndex()
                .mapNotNull { indexedItem ->
                    try {
                        // Non-object entries, such as numbers or nested arrays, fail as item
                        // errors rather than payload errors.
                        val item = (indexedItem.value as? JSONObject)
                            ?: error("Invalid inventory item at index=${indexedItem.index}")
                        // A missing targetType becomes an empty string. Missing targetId,
                        // setCount, warningEnabled or warningPercent fails the item, while the
                        // other fields may stay null.
                        GoodsInventoryChangedItem(
                            targetType = item.getString("targetType").orEmpty(),
                            targetId = item.syncLong("targetId")
                                ?: error("Missing inventory targetId at index=${indexedItem.index}"),
                            setCount = item.getBigDecimal("setCount")
                                ?: error("Missing inventory setCount at index=${indexedItem.index}"),
                            specId = item.syncLongValue("specId"),
                            isSpec = item.syncBooleanValue("isSpec"),
                            deductCount = item.getBigDecimal("deductCount"),
                            remainToday = item.getBigDecimal("remainToday"),
                            inventoryMode = item.getString("inventoryMode"),
                            dailyLimit = item.getBigDecimal("dailyLimit"),
                            version = item.syncInt("version"),
                            warningEnabled = requireNotNull(item.syncBoolean("warningEnabled")),
                            warningPercent = requireNotNull(item.syncInt("warningPercent"))
                        )
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        val raw = indexedItem.value as? JSONObject
                        val id = if (raw != null) {
                            try {
                                // The targetId is read again only so the failing item's target can
                                // be recorded; an IllegalArgumentException here is treated as
                                // having no id.
                                raw.syncLong("targetId")
                            } catch (e: IllegalArgumentException) {
                                null
                            }
                        } else {
                            null
                        }
                        // Unlike the parse path, a missing or non-string targetType is not
                        // defaulted, so that target goes unrecorded.
                        val type = raw?.get("targetType") as? String
                        // A failure without both a readable type and id taints no other items.
                        if (id != null && type != null) {
                            invalidRelatedTargets += type to id
                        }
                        // With the default callback this rethrows, so decode stops at the first
                        // bad item.
                        onItemFailure("index=${indexedItem.index} raw=${indexedItem.value}", failure)
                        null
                    }
                }
            // A missing trigger becomes an empty string.
            val trigger = json.getString("trigger").orEmpty()
            // This pass runs only after every item is parsed, so order does not matter. If item 0
            // ("goods", 7) is valid and item 1 ("goods", 7) lacks setCount, item 0 is still
            // rejected here.
            val validItems = parsedItems.mapNotNull { item ->
                try {
                    require((item.targetType to item.targetId) !in invalidRelatedTargets) {
                        "Inventory target contains an invalid related item targetType=${item.targetType} targetId=${item.targetId}"
                    }
                    item
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    // The original JSON is not kept for parsed items, so the item is re-serialized
                    // to describe the rejection.
                    onItemFailure("raw=${JSON.toJSONString(item)}", failure)
                    null
                }
            }
            return GoodsInventoryChangedSyncPayload(
                shopId = payloadShopId,
                trigger = trigger,
                schemaVersion = schemaVersion,
                items = validItems
            )
        }

        /**
         * A missing items array yields a payload with no items.
         */
        private fun JSONArray?.orEmpty(): List<Any?> = this?.toList() ?: emptyList()
    }
}
