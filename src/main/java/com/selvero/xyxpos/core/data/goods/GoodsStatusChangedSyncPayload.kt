/*
 * Decodes a goods status change message from a JSON string into a payload. decode validates the
 * root first, then maps each items entry on its own, so bad entries go to a caller-supplied
 * callback while the rest of the batch is kept.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.sync.syncArray
import com.selvero.xyxpos.core.data.sync.syncBoolean
import com.selvero.xyxpos.core.data.sync.syncLong
import com.selvero.xyxpos.core.data.sync.syncLongValue
import java.util.concurrent.CancellationException

data class GoodsStatusChangedSyncPayload(
    val shopId: Long,
    val trigger: String,
    val changedAtMillis: Long,
    val items: List<GoodsStatusChangedItem>,
    val snapshotVersion: GoodsStatusSnapshotVersion? = null,
) {
    companion object {
        /**
         * The default callback rethrows, so unless the caller overrides it, one bad item aborts
         * the whole decode.
         */
        fun decode(
            body: String,
            onItemFailure: (String, Exception) -> Unit = { _, failure -> throw failure },
        ): GoodsStatusChangedSyncPayload {
            val root = JSON.parseObject(body)
            // A missing, zero or negative shopId fails the whole decode with
            // IllegalStateException.
            val shopId = checkNotNull(root.syncLong("shopId")?.takeIf { it > 0L }) {
                "Missing valid goods status shopId"
            }
            val changedAtMillis = root.syncLongValue("changedAtMillis")
            val itemArray = root.syncArray("items").orEmpty()
            // 单项畸形不放弃整批：隔离该项并交给 onItemFailure，继续处理其余项。
            val items = itemArray.withIndex().mapNotNull { (index, value) ->
                try {
                    val item = value as? JSONObject
                        ?: error("Invalid goods status item at index=$index")
                    GoodsStatusChangedItem(
                        targetType = GoodsStatusTargetType.fromValue(item.getString("targetType"))
                            ?: error("Invalid goods status targetType at index=$index"),
                        targetId = checkNotNull(item.syncLong("targetId")?.takeIf { it > 0L }) {
                            "Missing goods status targetId at index=$index"
                        },
                        enabled = checkNotNull(item.syncBoolean("enabled")) {
                            "Missing goods status enabled at index=$index"
                        },
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the generic catch, so it is not treated as a
                    // malformed item.
                    throw e
                } catch (e: Exception) {
                    // The callback gets the index and raw value for context; returning null drops
                    // the item from the list.
                    onItemFailure("index=$index raw=$value", e)
                    null
                }
            }
            // A missing trigger becomes an empty string. snapshotVersion is null when its object
            // is absent, but an object without term throws.
            return GoodsStatusChangedSyncPayload(
                shopId = shopId,
                trigger = root.getString("trigger").orEmpty(),
                changedAtMillis = changedAtMillis,
                items = items,
                snapshotVersion = root.getJSONObject("snapshotVersion")?.let { meta ->
                    GoodsStatusSnapshotVersion(
                        term = requireNotNull(meta.getString("term")),
                        sequence = meta.getLongValue("sequence"),
                    )
                },
            )
        }

        /**
         * Treats an absent items array as empty, so a payload without items decodes to an empty
         * list.
         */
        private fun JSONArray?.orEmpty(): List<Any?> = this?.toList() ?: emptyList()
    }
}
