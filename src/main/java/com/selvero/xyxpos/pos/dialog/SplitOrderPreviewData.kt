/*
 * Builds fixed sample order data in memory: three goods items and one package item. The private
 * helper fills every goods constructor argument by position. It passes the same price into all
 * three price slots and turns the Int quantity into a BigDecimal. The remaining arguments are set
 * to fixed ids, flags and nulls.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderPackageItemEntity
import java.math.BigDecimal

// The remaining trailing constructor parameters keep their defaults.
private fun previewSplitOrderDish(
    id: Long,
    goodsId: Long,
    name: String,
    code: String,
    price: BigDecimal,
    quantity: Int,
    categoryName: String
): OrderGoodsItemEntity = OrderGoodsItemEntity(
    id,
    1L,
    goodsId,
    name,
    1L,
    code,
    price,
    price,
    price,
    false,
    null,
    1L,
    null,
    false,
    false,
    null,
    false,
    false,
    false,
    false,
    false,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    false,
    false,
    1,
    1,
    null,
    1L,
    categoryName,
    "份",
    false,
    null,
    null,
    BigDecimal.valueOf(quantity.toLong()),
    BigDecimal.ZERO,
    BigDecimal.ZERO,
    1L,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null
)

/**
 * Example: the first entry has id 1, goods id 101, 38.0 in each price position and a quantity of
 * BigDecimal 2; the other two have a quantity of 1.
 */
fun previewSplitOrderDishes(): List<OrderGoodsItemEntity> = listOf(
    previewSplitOrderDish(1L, 101L, "宫保鸡丁", "D001", BigDecimal("38.0"), 2, "热菜"),
    previewSplitOrderDish(2L, 102L, "红烧牛肉", "D002", BigDecimal("58.0"), 1, "热菜"),
    previewSplitOrderDish(3L, 103L, "蒜蓉西兰花", "D003", BigDecimal("28.0"), 1, "素菜")
)

// The last constructor parameter keeps its default.
fun previewSplitOrderPackages(): List<OrderPackageItemEntity> = listOf(
    OrderPackageItemEntity(
        101L,
        1L,
        1001L,
        "P001",
        "双人套餐",
        true,
        BigDecimal("88.0"),
        1L,
        null,
        1L,
        "套餐",
        false,
        null,
        null,
        1,
        0,
        0,
        1L,
        "[]",
        null,
        null,
        null,
        null
    )
)
