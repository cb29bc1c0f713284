/*
 * Lists the kinds of inventory target, each paired with its string value.
 */
package com.selvero.xyxpos.core.data.goods

enum class GoodsInventoryTargetType(val value: String) {
    GOODS("GOODS"),
    SPEC("SPEC"),
    INGREDIENT("INGREDIENT"),
    PACKAGE("PACKAGE")
}
