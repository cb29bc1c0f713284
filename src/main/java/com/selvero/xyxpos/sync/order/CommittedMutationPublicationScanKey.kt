/*
 * Value key that treats scans as equal when the database, shop scope token and opaque identity
 * object all match.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal data class CommittedMutationPublicationScanKey(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val identity: Any,
)
