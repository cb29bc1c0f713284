/*
 * Holds a child line's name, whole-number quantity and optional stall id.
 */
package com.selvero.xyxpos.core.kds

data class KdsNoticeChild(
    val name: String,
    val quantity: Int,
    val stallId: Long?,
)
