/*
 * Holds one issued dining-queue ticket. Status is a plain string that defaults to "WAITING", and
 * the flags below compare it for exact matches.
 */
package com.selvero.xyxpos.core.diningqueue

data class DiningQueueTicket(
    val id: String,
    val shopId: Long,
    val queueId: Long,
    val queueName: String,
    val number: String,
    val guests: Int,
    val phone: String,
    val issuedAt: Long,
    val selfService: Boolean,
    val status: String = "WAITING",
    val position: Long,
    val calls: Int = 0,
    val closedAt: Long? = null,
    val deskId: Long? = null,
    val deskName: String? = null,
    val deskRecordId: Long? = null,
    val issuedAhead: Int = 0,
    val issuedAvailableDeskCount: Int? = null
) {
    val isWaiting: Boolean
        get() = status == "WAITING"

    val isMissed: Boolean
        get() = status == "MISSED"

    /**
     * With the default issuedAvailableDeskCount of null this returns null, so nothing is shown.
     * With 2 available desks, an issuedAhead of 5 is shown as 5.
     */
    fun issuedAheadForDisplay(): Int? = diningQueueAheadForDisplay(issuedAhead, issuedAvailableDeskCount)
}
