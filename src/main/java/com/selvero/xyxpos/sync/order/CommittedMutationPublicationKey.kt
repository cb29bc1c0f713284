/*
 * Bundles a database, scope token and marker key into one key compared by value.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CommittedMutationPublicationKey(val database: CoreRoomDatabase, val token: ShopDataScopeToken, val markerKey: String)
