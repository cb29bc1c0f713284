/*
 * Captures the authority check first, which throws at once for a caller without local authority.
 * It then switches to IO, where the transaction runs that check again along with validateSource.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 调度器上按取号源与店铺作用域校验变更排队票据。
 */
suspend fun <T> writeWithAuthority(
    token: ShopDataScopeToken,
    validateSource: () -> Unit,
    write: (DiningQueueRepository.Scope) -> T?
): Pair<T?, Boolean> {
    val validate = DiningQueueRepository.captureAuthority(token)
    val database = CoreDatabaseManager.database
    return withContext(Dispatchers.IO) {
        runWriteTransaction(database, token, validate, validateSource, write)
    }
}
