package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

/** 出餐排队产品数据变更。 */
data class DiningQueueChange(
    val tickets: List<DiningQueueTicket> = emptyList(),
    val counters: List<DiningQueueCounter>? = null,
    val values: List<CoreKeyValueEntity> = emptyList(),
    val deletedTicketIds: List<String> = emptyList(),
)
