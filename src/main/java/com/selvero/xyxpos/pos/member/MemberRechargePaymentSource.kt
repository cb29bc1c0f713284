/*
 * Names what a payment snapshot depends on: the shop scope token plus the master-data and
 * settlement-config revisions from OrderSyncBridge. A snapshot built under one capture counts as
 * stale once any of these three values differs.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class MemberRechargePaymentSource(
    val shopToken: ShopDataScopeToken,
    val masterRevision: Long,
    val settlementRevision: Long,
) {
    // True while the shop scope and both revisions still match a fresh capture.
    fun isCurrent(): Boolean =
        this == captureOrNull()

    companion object {
        fun captureOrNull(): MemberRechargePaymentSource? {
            // Without a shop scope this returns null, so isCurrent is false and the cache neither
            // stores nor returns anything.
            val token = ShopDataScope.captureTokenOrNull() ?: return null
            return MemberRechargePaymentSource(
                shopToken = token,
                masterRevision = OrderSyncBridge.currentMasterDataRevision(),
                settlementRevision = OrderSyncBridge.currentSettlementConfigRevision(),
            )
        }
    }
}
