/*
 * Describes one queue group: the party-size range it serves, its ticket prefix, and the desks of
 * one desk model it may seat.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueGroup(
    val id: Long,
    val deskModelId: Long,
    val name: String,
    val prefix: String,
    val minPeople: Int,
    val maxPeople: Int,
    val deskIds: Set<Long>,
) {
    /** 校验桌台属于已选桌型且配置中开启；返回容量（行级 capacity 优先，否则 maxPeople）。 */
    fun configuredDeskCapacity(deskId: Long, modelId: Long?, capacity: Int?): Int? {
        if (deskId !in deskIds || modelId != deskModelId) return null
        return capacity ?: maxPeople
    }
}
