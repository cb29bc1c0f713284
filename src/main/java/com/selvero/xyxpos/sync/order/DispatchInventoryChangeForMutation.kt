/*
 * Decides whether a committed order mutation should report an inventory change. The listed
 * mutation types do nothing, and every other type passes the database and shop token to
 * GoodsInventoryReportManager. The trigger label is built from the type name, so CANCEL_ORDER
 * produces "authoritative_cancel_order".
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.order.OrderMutationType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal suspend fun OrderSyncTaskService.dispatchInventoryChangeForMutation(
    envelope: OrderMutationEnvelope,
    database: CoreRoomDatabase,
    shopToken: ShopDataScopeToken,
) {
    when (envelope.request.type) {
        // These types are treated as not touching inventory. Any type not listed here, including
        // one newly added to OrderMutationType, falls through to the report branch.
        OrderMutationType.UPDATE_SETTLEMENT,
        OrderMutationType.COMPLETE_SETTLEMENT,
        OrderMutationType.URGE_DISH,
        OrderMutationType.REVOKE_PAYMENT,
        OrderMutationType.PAYMENT_COMMIT,
        OrderMutationType.RETRIEVE_HELD_ORDER,
        OrderMutationType.UPDATE_REMARK,
        OrderMutationType.UPDATE_DINERS,
        OrderMutationType.UPDATE_DINING_TYPE,
        OrderMutationType.UPDATE_MEMBER,
        OrderMutationType.UPDATE_SERVICE_STAFF,
        OrderMutationType.MOVE_ORDER,
        OrderMutationType.SPLIT_ORDER -> Unit

        else -> GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
            database = database,
            trigger = "authoritative_${envelope.request.type.name.lowercase()}",
            expectedShopToken = shopToken,
        )
    }
}
