/*
 * A thin suspend wrapper that asks OrderSyncTaskService to recover order-sync-required markers,
 * passing the given database and device control request context.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun recoverOrderSyncMarkersAfterRoleChange(
    database: CoreRoomDatabase,
    context: DeviceControlRequestContext,
) {
    OrderSyncTaskService.recoverOrderSyncRequiredMarkers(
        database = database,
        context = context,
    )
}
