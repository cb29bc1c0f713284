/*
 * Bundles the queue rules with the queue groups and picks the group a party of a given size is
 * issued into.
 */
package com.selvero.xyxpos.core.diningqueue

/** 排队配置聚合。 */
data class DiningQueueConfig(
    val rules: DiningQueueRules,
    val groups: List<DiningQueueGroup>,
) {
    /** 按人数 [guests] 与模式匹配可选排队组（自助点餐强制区间匹配）。 */
    fun groupForIssue(guests: Int, selfService: Boolean): DiningQueueGroup? {
        if (guests <= 0) return null
        val exact = groups.firstOrNull { guests in it.minPeople..it.maxPeople }
        if (exact != null || selfService) return exact
        // With groups 1..2 and 5..6, outside self-service 3 guests go to 5..6, and 8 guests go to
        // the last group.
        return groups.firstOrNull { guests <= it.maxPeople } ?: groups.lastOrNull()
    }
}
