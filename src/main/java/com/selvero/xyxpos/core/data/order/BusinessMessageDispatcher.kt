/*
 * Declares the suspend contract for sending one typed business message, optionally tied to an
 * order, table or key, within one shop's scope.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

interface BusinessMessageDispatcher {
    /**
     * Body, order, table, business key, token and validator may be null; shopId and database are
     * always required.
     */
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        body: String?,
        orderId: Long?,
        tableId: Long?,
        businessKey: String?,
        shopId: Long,
        shopToken: ShopDataScopeToken?,
        database: CoreRoomDatabase,
        validateExecution: (() -> Unit)?
    ): CoreBusinessMessageDispatchResult
}
