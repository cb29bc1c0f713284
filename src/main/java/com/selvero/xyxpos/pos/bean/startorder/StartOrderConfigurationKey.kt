/*
 * Equality is by value, and list order counts, so reordered practice ids make a different key.
 */
package com.selvero.xyxpos.pos.bean.startorder

data class StartOrderConfigurationKey(
    val productId: Long,
    val specificationId: Long?,
    val practiceIds: List<Long>,
    val ingredientCounts: List<Pair<Long, Int>>
)
