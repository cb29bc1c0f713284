package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.MasterSlaveSyncManager

suspend fun recoverOrderSyncRequiredMarkers(
    database: CoreRoomDatabase,
    manager: MasterSlaveSyncManager,
    token: ShopDataScopeToken
) {
    // A failure while building the control context reaches the caller, since nothing is caught
    // here.
    OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
        database,
        OrderSyncTaskService.requireControlRequestContext(manager, token)
    )
}
