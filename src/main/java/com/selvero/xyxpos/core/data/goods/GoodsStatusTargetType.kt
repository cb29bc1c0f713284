/*
 * Maps each goods status target kind to its wire string and table name; fromValue matches either
 * one case-insensitively, so "package" gives PACKAGE, and null or unknown input gives null.
 */
package com.selvero.xyxpos.core.data.goods

enum class GoodsStatusTargetType(val value: String, val tableName: String) {
    GOODS("GOODS", "goods_info"),
    PACKAGE("PACKAGE", "goods_package"),
    SPECIFICATION("SPECIFICATION", "ass_goods_specification"),
    INGREDIENT("INGREDIENT", "goods_ingredient"),
    PRACTICE("PRACTICE", "goods_practice");

    companion object {
        fun fromValue(value: String?): GoodsStatusTargetType? =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) || it.name.equals(value, ignoreCase = true) }
    }
}
