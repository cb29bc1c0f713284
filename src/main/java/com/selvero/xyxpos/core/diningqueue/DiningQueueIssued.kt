package com.selvero.xyxpos.core.diningqueue

/** 成功颁发结果：票据 + `estimatedMinutes`（无法预估为 null）。 */
data class DiningQueueIssued(val ticket: DiningQueueTicket, val estimatedMinutes: Int?)
