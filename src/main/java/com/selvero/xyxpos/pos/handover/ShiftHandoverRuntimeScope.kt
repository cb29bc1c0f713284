/*
 * Holds the identity of one shift handover: shop token, staff, login session, sync node and shift.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class ShiftHandoverRuntimeScope(
    val shopToken: ShopDataScopeToken,
    val staffId: Long,
    val sessionId: String,
    val sn: String,
    val shiftId: String,
    val shiftStartAtMillis: Long,
) {
    val shopId: Long
        get() = shopToken.shopId
    /**
     * Computed once at construction, e.g. shop 12, generation 3, staff 45, session "abc" gives
     * "12:3:45:abc".
     */
    val sessionKey: String = "${shopId}:${shopToken.generation}:$staffId:$sessionId"
}
