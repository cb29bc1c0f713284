/*
 * Lists the kinds of goods whose inventory can be updated, each with a string value.
 */
package com.selvero.xyxpos.core.data.goods

enum class GoodsInventoryUpdateType(
    val value: String
) {
    GOODS("GOODS"),
    PACKAGE("PACKAGE"),
    SPECIFICATION("SPECIFICATION"),
    INGREDIENT("INGREDIENT")
}
