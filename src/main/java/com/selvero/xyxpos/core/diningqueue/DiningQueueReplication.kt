/*
 * Holds an optional persistence hook for queue changes, marked volatile so every thread sees its
 * latest assignment.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object DiningQueueReplication {
    @Volatile
    var persist: ((CoreRoomDatabase, ShopDataScopeToken, DiningQueueChange) -> Unit)? = null
}
