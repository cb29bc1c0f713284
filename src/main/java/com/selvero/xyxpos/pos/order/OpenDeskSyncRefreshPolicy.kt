/*
 * Refresh applies only to a positive desk id without an order id. A desk counts as confirmed empty
 * only then, with no active record and status EMPTY.
 */
package com.selvero.xyxpos.pos.order

internal object OpenDeskSyncRefreshPolicy {
    fun needsDeskRefresh(deskId: Long?, orderId: Long?): Boolean {
        val desk = deskId ?: return false
        return desk > 0L && orderId == null
    }

    fun isConfirmedEmpty(
        deskId: Long?,
        orderId: Long?,
        useStatus: String?,
        hasActiveRecord: Boolean
    ): Boolean {
        if (!needsDeskRefresh(deskId, orderId) || hasActiveRecord) return false
        return useStatus == "EMPTY"
    }
}
