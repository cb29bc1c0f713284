/*
 * Lists the stock strategies, normal or unlimited, each with its string value.
 */
package com.selvero.xyxpos.core.data.goods

enum class GoodsInventoryStockStrategy(val value: String) {
    NORMAL("NORMAL"),
    UNLIMITED("UNLIMITED")
}
