/*
 * Stock counts per line (string keys) and per ingredient (Long keys); counts may be null.
 */
package com.selvero.xyxpos.selforder.bean

data class SelfCartInventorySnapshot(
    val lineStockCounts: Map<String, Int?> = emptyMap(),
    val ingredientStockCounts: Map<Long, Int?> = emptyMap()
)
