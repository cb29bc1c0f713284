/*
 * Holds one department's queue numbering, reset, wait and announcement settings, and builds
 * announcement text for a given queue number.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueRules(
    val deptId: Long,
    val startNumber: String,
    val skippedNumbers: Set<Long>,
    val deferCount: Int?,
    val resetTimes: Set<String>,
    val timeZone: String,
    val averageWaitMinutes: Int?,
    val announcementTemplate: String,
    val ticketNote: String
) {
    /**
     * Replaces every {queueNumber} placeholder, so a template without one is returned unchanged.
     */
    fun announcementFor(number: String): String =
        announcementTemplate.replace("{queueNumber}", number)
}
