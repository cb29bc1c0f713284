/*
 * One explicit business-day range, with wall-clock start and an end that counts as inclusive to
 * the second.
 */
package com.selvero.xyxpos.core.data.businesstime

data class ShopBusinessTimeDetailSnapshot(
    val id: Long,
    val recordId: Long,
    val shopId: Long,
    val businessDate: String,
    val startTime: String,
    val endTime: String
)
