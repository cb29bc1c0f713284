package com.selvero.xyxpos.core.diningqueue

/** 排队命令执行后的结果。 */
data class DiningQueueCommandResult(
    val ticket: DiningQueueTicket? = null,
    val estimatedMinutes: Int? = null,
    val callWaitingForDesk: Boolean = false,
    val announcementText: String? = null,
    val recallWaitCount: Int = 0,
)
