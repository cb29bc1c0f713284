/*
 * Turns one raw specification row into an AssGoodsSpecificationEntity for a given shop, looking up
 * most fields under both camelCase and snake_case keys.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity

object MasterDataSpecificationRowDecoder {

    fun decode(
        row: Map<String, Any?>,
        shopId: Long
    ): AssGoodsSpecificationEntity {
        // Rejects the row unless shopId is positive and the row's dept id equals it, which lets
        // deptId below be set from shopId.
        require(shopId > 0L && MasterDataRowValues.long(row, "deptId", "dept_id") == shopId) {
            "规格行店铺不匹配 expected=$shopId"
        }
        // id, goodsId and specificationId must be positive, and status defaults to true when
        // absent.
        return AssGoodsSpecificationEntity(
            id = positiveId(row, "id"),
            deptId = shopId,
            goodsId = positiveId(row, "goodsId", "goods_id"),
            specificationId = positiveId(row, "specificationId", "specification_id"),
            cover = MasterDataRowValues.text(row, "cover"),
            price = MasterDataRowValues.decimal(row, "price"),
            vipPrice = MasterDataRowValues.decimal(row, "vipPrice", "vip_price"),
            costPrice = MasterDataRowValues.decimal(row, "costPrice", "cost_price"),
            discountStatus = MasterDataRowValues.boolean(row, "discountStatus", "discount_status"),
            discountRate = MasterDataRowValues.integer(row, "discountRate", "discount_rate"),
            status = MasterDataRowValues.boolean(row, "status") ?: true,
            stockStrategy = MasterDataRowValues.text(row, "stockStrategy", "stock_strategy"),
            createBy = MasterDataRowValues.text(row, "createBy", "create_by"),
            createTime = MasterDataRowValues.text(row, "createTime", "create_time")
        )
    }

    /**
     * Fails with IllegalArgumentException when the value is missing or not positive. The message
     * names only the first key, for example goodsId for goodsId/goods_id.
     */
    private fun positiveId(row: Map<String, Any?>, vararg keys: String): Long = requireNotNull(
        MasterDataRowValues.long(row, *keys)?.takeIf { it > 0L }
    ) {
        "规格身份缺失或无效 field=${keys.first()} value=${MasterDataRowValues.value(row, *keys)}"
    }
}
