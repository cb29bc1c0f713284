/*
 * Turns a batch of inventory entities for one shop into a report request. create checks the batch,
 * maps each entity to a report item with normalized quantities, sorts the items, and only then
 * builds the idempotency key from the sorted list. The key covers the schema version, the shop and
 * every item field, but not the trigger or the timestamp, so resending an unchanged snapshot
 * produces the same key.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal
import java.security.MessageDigest

object GoodsInventoryReportRequestFactory {
    const val SCHEMA_VERSION = 1

    /**
     * Written in place of a null field in the key payload, so a missing value stays distinct from
     * any formatted number or mode.
     */
    private const val NULL_MARKER = "~"

    fun create(
        shopId: Long,
        trigger: String,
        entities: Collection<GoodsInventoryEntity>,
        generatedAtMillis: Long = System.currentTimeMillis(),
    ): GoodsInventoryReportRequest {
        require(shopId > 0L) { "库存上报必须绑定有效店铺" }
        require(entities.isNotEmpty()) { "库存上报批次不能为空" }
        // Every entity's deptId must equal shopId, and a single entity from another shop rejects
        // the whole batch.
        require(entities.all { it.deptId == shopId }) { "库存上报批次包含其它店铺数据" }

        // Sorting by target type, target id and spec id makes the key independent of the order the
        // entities arrive in.
        val items = entities.map { entity -> entity.toReportItem() }
            .sortedWith(
                compareBy(
                    GoodsInventoryReportItem::targetType,
                    GoodsInventoryReportItem::targetId,
                    GoodsInventoryReportItem::specId,
                ),
            )

        return GoodsInventoryReportRequest(
            schemaVersion = SCHEMA_VERSION,
            shopId = shopId,
            idempotencyKey = buildIdempotencyKey(shopId, items),
            generatedAtMillis = generatedAtMillis,
            trigger = trigger,
            items = items,
        )
    }

    private fun GoodsInventoryEntity.toReportItem(): GoodsInventoryReportItem {
        val normalizedSetCount = GoodsInventoryQuantity.normalize(
            count ?: GoodsInventoryQuantity.UNLIMITED,
        )
        // A negative normalized set count bypasses the balance policy, and the item reports
        // UNLIMITED as its remaining count.
        val backendAvailableCount = if (normalizedSetCount < BigDecimal.ZERO) {
            GoodsInventoryQuantity.UNLIMITED
        } else {
            // Otherwise the policy result is clamped at zero before it is normalized, so a
            // remaining count of -2 is reported as 0.
            GoodsInventoryBalancePolicy.remainingForSnapshot(
                setCount = normalizedSetCount,
                mode = inventoryMode,
                dailyLimit = dailyLimit,
                deductCount = deductCount,
                remainToday = remainToday,
            ).max(BigDecimal.ZERO).let(GoodsInventoryQuantity::normalize)
        }
        // A null or negative version is sent as 0.
        return GoodsInventoryReportItem(
            targetType = targetType,
            targetId = targetId,
            specId = specId,
            isSpec = isSpec,
            setCount = normalizedSetCount,
            deductCount = snapshotDeductCount()?.let(GoodsInventoryQuantity::normalize),
            todayRemainingCount = backendAvailableCount,
            inventoryMode = inventoryMode,
            dailyLimit = dailyLimit?.let(GoodsInventoryQuantity::normalize),
            version = (version ?: 0).coerceAtLeast(0),
        )
    }

    internal fun buildIdempotencyKey(shopId: Long, items: List<GoodsInventoryReportItem>): String {
        val payload = buildString {
            append(SCHEMA_VERSION)
            append('|')
            append(shopId)
            items.forEach { item ->
                append('|')
                append(item.targetType)
                append(':')
                append(item.targetId)
                append(':')
                append(item.specId)
                append(':')
                append(item.isSpec)
                append(':')
                append(GoodsInventoryQuantity.format(item.setCount))
                append(':')
                append(item.deductCount?.let(GoodsInventoryQuantity::format) ?: NULL_MARKER)
                append(':')
                append(GoodsInventoryQuantity.format(item.todayRemainingCount))
                append(':')
                append(item.inventoryMode ?: NULL_MARKER)
                append(':')
                append(item.dailyLimit?.let(GoodsInventoryQuantity::format) ?: NULL_MARKER)
                append(':')
                append(item.version)
            }
        }
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, which
        // gives a 64-character key.
        return MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
