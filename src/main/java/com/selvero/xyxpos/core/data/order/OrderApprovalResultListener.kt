/*
 * Callback that receives a detail's approval outcome together with its shop scope token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

fun interface OrderApprovalResultListener {
    fun onApprovalResult(
        detailId: Long,
        approved: Boolean,
        orderId: Long?,
        shopToken: ShopDataScopeToken,
    )
}
