package com.selvero.xyxpos.core.diningqueue

/** 排队决策用桌台信息。 */
data class DiningQueueDesk(
    val id: Long,
    val name: String,
    val areaId: Long?,
    val areaName: String,
    val capacity: Int?,
    val deskModelId: Long?,
)
