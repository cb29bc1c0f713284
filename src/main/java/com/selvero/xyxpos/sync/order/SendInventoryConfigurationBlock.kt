/*
 * Sends an inventory configuration message through OrderSyncTaskService, passing the message type,
 * menu and flavor ids, effective mode, request context and database without change.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext

internal suspend fun sendInventoryConfigurationBlock(
    type: BusinessMessageType,
    menuId: String,
    flavorId: String,
    effectiveMode: String,
    context: DeviceControlRequestContext,
    database: CoreRoomDatabase
) {
    // Performs no validation here; any checks on the ids or mode happen in the callee.
    OrderSyncTaskService.sendInventoryConfigurationMessage(
        type = type,
        menuId = menuId,
        flavorId = flavorId,
        effectiveMode = effectiveMode,
        context = context,
        database = database
    )
}
