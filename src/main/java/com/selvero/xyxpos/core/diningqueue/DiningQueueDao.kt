/*
 * Declares local storage for queue tickets and per-queue number counters. Apart from ticketShop,
 * every query takes a shop id, while writes such as insert, update and saveCounter take whole
 * ticket or counter objects. ticketShop finds the shop for a bare ticket id.
 */
package com.selvero.xyxpos.core.diningqueue

/** 排队本地数据访问入口。 */
interface DiningQueueDao {
    fun ticket(shopId: Long, id: String): DiningQueueTicket?
    fun ticketShop(id: String): Long?
    fun waitingCount(shopId: Long): Int
    fun groupWaitingCount(shopId: Long, queueId: Long): Int
    fun lastPosition(shopId: Long): Long?
    fun waitingNumbers(shopId: Long): List<String>
    fun hasWaitingNumber(shopId: Long, number: String): Boolean
    /** 全部等位中票据。 */
    fun waiting(shopId: Long): List<DiningQueueTicket>
    fun groupWaiting(shopId: Long, queueId: Long): List<DiningQueueTicket>
    /** 自 [since] 起的票据。 */
    fun history(shopId: Long, since: Long): List<DiningQueueTicket>
    fun insert(ticket: DiningQueueTicket)
    /** 插入副本票据。 */
    fun insertReplica(ticket: DiningQueueTicket): Long
    fun update(ticket: DiningQueueTicket)
    fun updateAll(tickets: List<DiningQueueTicket>)
    fun ticketIdsBefore(shopId: Long, cutoff: Long): List<String>
    fun deleteTickets(shopId: Long, ids: List<String>)
    fun counter(shopId: Long, queueId: Long): DiningQueueCounter?
    fun counters(shopId: Long): List<DiningQueueCounter>
    fun saveCounter(counter: DiningQueueCounter)
    fun resetCounters(shopId: Long)
    fun resetCountersWithoutNewTickets(shopId: Long, cutoff: Long)
    fun nextIssueStartsFromZero(shopId: Long, resetKey: String): Boolean
}
