/*
 * Keeps at most one member-payment authorization in process-wide state, tied to a shop, an order
 * and a snapshot of the device's self-service purpose. authorize stores or clears the entry, and
 * authorizedMemberId returns its member only while shop, order and purpose all still match. clear
 * and clearForDevicePurposeChange drop the entry. Every method is @Synchronized on the object, so
 * reads and writes never interleave.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot

object SelfMemberPaymentAuthorizationStore {
    private data class Authorization(
        val shopId: Long,
        val orderId: Long,
        val memberId: Long,
        val purpose: CoreDevicePurposeSnapshot,
    )

    /**
     * There is a single slot, so a successful authorize replaces any earlier entry, even one for a
     * different order.
     */
    private var authorization: Authorization? = null

    @Synchronized
    fun clearForDevicePurposeChange() {
        authorization = null
    }

    @Synchronized
    fun authorize(
        shopId: Long?,
        orderId: Long,
        memberId: Long,
    ) {
        val normalizedShopId = shopId?.takeIf { it > 0L }
        // If capture returns null, nothing is stored.
        val purpose = CoreDevicePurposeLifecycle.capture(BackendDeviceType.SELF_SERVICE)
        if (
            normalizedShopId == null ||
            orderId <= 0L ||
            memberId <= 0L ||
            purpose == null
        ) {
            // On invalid input, an existing entry is removed only if it belongs to this same
            // positive orderId.
            clear(orderId)
        } else {
            authorization = Authorization(
                shopId = normalizedShopId,
                orderId = orderId,
                memberId = memberId,
                purpose = purpose,
            )
        }
    }

    @Synchronized
    fun authorizedMemberId(
        shopId: Long?,
        orderId: Long,
    ): Long? {
        val normalizedShopId = shopId?.takeIf { it > 0L } ?: return null
        if (orderId <= 0L) return null
        val current = authorization ?: return null
        return if (
            current.shopId == normalizedShopId &&
            current.orderId == orderId &&
            current.purpose.isCurrent
        ) {
            current.memberId
        } else {
            null
        }
    }

    @Synchronized
    fun clear(orderId: Long) {
        if (orderId <= 0L) return
        // An entry for a different order is left untouched.
        if (authorization?.orderId == orderId) {
            authorization = null
        }
    }
}
