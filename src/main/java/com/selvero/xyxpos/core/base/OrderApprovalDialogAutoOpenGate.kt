/*
 * Decides, under the instance lock, whether an approval dialog may open automatically: event ids
 * must rise strictly, and a shop and session pair holds the startup claim until it is released.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * Keeps one automatic opening chance per approval event.
 */
class OrderApprovalDialogAutoOpenGate {

    private var lastConsumedEventId = 0L
    private var startupScope: Pair<ShopDataScopeToken, String>? = null

    @Synchronized
    fun tryConsume(eventId: Long): Boolean {
        // Ids at or below the last accepted one are refused, so after 5, both 5 and 3 fail while 7
        // passes.
        if (eventId <= lastConsumedEventId) {
            return false
        }
        lastConsumedEventId = eventId
        return true
    }

    @Synchronized
    fun tryBeginStartup(
        shop: ShopDataScopeToken,
        sessionId: String
    ): Boolean {
        val scope = shop to sessionId
        if (startupScope == scope) return false
        startupScope = scope
        return true
    }

    @Synchronized
    fun releaseStartup(
        shop: ShopDataScopeToken,
        sessionId: String
    ) {
        if (startupScope == (shop to sessionId)) {
            startupScope = null
        }
    }
}
