/*
 * One call of an order's take number, as stored or sent with fastjson.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.annotation.JSONField

/**
 * fastjson skips playbackDeadlineNanos both ways, so a parsed call keeps its null default.
 */
data class PickupCall(
    val id: String = "",
    val shopId: Long = 0L,
    val orderId: Long = 0L,
    val takeNo: String = "",
    val createdAt: Long = 0L,
    val times: Int = 1,
    val splitSequence: Int = 0,
    @get:JSONField(deserialize = false, serialize = false)
    val playbackDeadlineNanos: Long? = null,
    val deskName: String = "",
    val orderSn: String = ""
)
