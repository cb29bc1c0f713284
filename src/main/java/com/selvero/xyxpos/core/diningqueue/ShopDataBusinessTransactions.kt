package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/** Reads inside one transaction bound to the token's shop scope. */
internal fun <T> CoreRoomDatabase.withShopDataBusinessRead(
    token: ShopDataScopeToken,
    block: () -> T,
): T = ShopScopedDatabaseTransaction.run(this, token, {}, block)

/**
 * Writes inside one transaction bound to the token's shop scope; the dining queue authority and
 * the caller's source are checked before and during every attempt.
 */
internal fun <T> CoreRoomDatabase.withShopDataBusinessAuthorityWrite(
    token: ShopDataScopeToken,
    validateSource: () -> Unit,
    block: () -> T,
): T {
    val validateAuthority = DiningQueueRepository.captureAuthority(token)
    return ShopScopedDatabaseTransaction.run(this, token, {
        validateAuthority()
        validateSource()
    }, block)
}
