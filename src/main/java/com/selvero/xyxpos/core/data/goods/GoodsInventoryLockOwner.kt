/*
 * Makes a unique start-order lock owner; a null desk becomes 0.
 */
package com.selvero.xyxpos.core.data.goods

import java.util.UUID

fun createStartOrderInventoryLockOwner(deskId: Long?): String {
    val deskPart = deskId ?: 0L
    return "start_order_${deskPart}_${UUID.randomUUID()}"
}
