/*
 * Value key for one committed-order transport action: database, shop scope, command id, operation
 * and an optional targetSn.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class CommittedOrderTransportKey(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val commandId: String,
    val operation: CommittedOrderTransportOperation,
    val targetSn: String?,
)
