/*
 * Decides relaying per message type: business data resets and shop sync credentials are never
 * relayed, all other types are.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.BusinessMessageType

object BusinessDataResetDeliveryPolicy {
    fun shouldRelay(type: BusinessMessageType): Boolean = when (type) {
        BusinessMessageType.BUSINESS_DATA_RESET,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS,
        -> false
        else -> true
    }
}
