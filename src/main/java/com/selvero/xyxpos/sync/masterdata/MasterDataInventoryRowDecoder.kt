/*
 * Turns one raw inventory row into an inventory entity plus its warning settings, reading each
 * field under a camelCase or snake_case key. Both identity and decode run header first, so both
 * reject the same rows on shop and target checks.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventorySnapshotWarnings

object MasterDataInventoryRowDecoder {

    fun identity(row: Map<String, Any?>, expectedShopId: Long): String {
        val identity = header(row, expectedShopId)
        // The shop is left out of the key because header has already pinned it to expectedShopId;
        // for example targetType "A", targetId 12 and no specId give "A:12:0".
        return "${identity.type}:${identity.id}:${identity.specId}"
    }

    fun decode(
        row: Map<String, Any?>,
        expectedShopId: Long,
    ): Pair<GoodsInventoryEntity, GoodsInventorySnapshotWarnings> {
        val identity = header(row, expectedShopId)
        // Warning fields stay null when absent, unlike isSpec below, which defaults to false.
        val warnings = GoodsInventorySnapshotWarnings(
            enabled = MasterDataRowValues.boolean(row, "warningEnabled", "warning_enabled"),
            percent = MasterDataRowValues.integer(row, "warningPercent", "warning_percent"),
        )
        val inventory = GoodsInventoryEntity(
            deptId = identity.shopId,
            targetType = identity.type,
            targetId = identity.id,
            specId = identity.specId,
            isSpec = MasterDataRowValues.boolean(row, "isSpec", "is_spec") ?: false,
            goodsName = MasterDataRowValues.value(row, "goodsName", "goods_name")?.toString(),
            specName = MasterDataRowValues.value(row, "specName", "spec_name")?.toString(),
            count = MasterDataRowValues.decimal(row, "count"),
            version = MasterDataRowValues.integer(row, "version"),
            deductCount = MasterDataRowValues.decimal(row, "deductCount", "deduct_count"),
            remainToday = MasterDataRowValues.decimal(row, "remainToday", "remain_today"),
            inventoryMode = MasterDataRowValues.value(row, "inventoryMode", "inventory_mode")?.toString(),
            dailyLimit = MasterDataRowValues.decimal(row, "dailyLimit", "daily_limit"),
        )
        return inventory to warnings
    }

    private fun header(
        row: Map<String, Any?>,
        expectedShopId: Long,
    ): Identity {
        val actualShopId = MasterDataRowValues.long(row, "deptId", "dept_id")
        // Fails when expectedShopId is zero or negative, or when the row's dept id is missing
        // (null never equals a Long) or differs.
        require(expectedShopId > 0 && actualShopId == expectedShopId) {
            "库存行店铺不匹配 expected=$expectedShopId actual=$actualShopId"
        }
        val type = MasterDataRowValues.value(row, "targetType", "target_type")?.toString()
            ?: throw IllegalArgumentException("库存行缺少目标类型")
        val id = MasterDataRowValues.long(row, "targetId", "target_id")
            ?: throw IllegalArgumentException("库存行缺少目标 ID")
        // A missing spec id becomes 0, while a target id of 0 or below is rejected by the check
        // that follows.
        val specId = MasterDataRowValues.long(row, "specId", "spec_id") ?: 0L
        require(id > 0 && specId >= 0) {
            "库存目标身份无效 type=$type id=$id specId=$specId"
        }
        // The shop id is taken from expectedShopId, which the check above proved equal to the
        // row's value.
        return Identity(
            shopId = expectedShopId,
            type = type,
            id = id,
            specId = specId,
        )
    }

    private data class Identity(
        val shopId: Long,
        val type: String,
        val id: Long,
        val specId: Long,
    )
}
