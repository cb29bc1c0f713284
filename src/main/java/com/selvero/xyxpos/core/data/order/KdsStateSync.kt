/*
 * Holds two volatile callback slots, null until assigned: persist takes the database, snapshot and
 * scope token, and onAccepted takes the snapshot and token.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object KdsStateSync {
    @Volatile
    var persist: (
        (CoreRoomDatabase, KdsStateSnapshot, ShopDataScopeToken) -> Unit
    )? = null

    @Volatile var onAccepted: ((KdsStateSnapshot, ShopDataScopeToken) -> Unit)? = null
}
