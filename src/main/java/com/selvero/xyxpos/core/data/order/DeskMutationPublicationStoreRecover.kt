package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Recovers every stored desk-mutation entry under [token]'s shop prefix, one async job per entry.
 * Returns true when this device is not the local mutation authority, or when every entry recovered.
 */
internal suspend fun CoroutineScope.recoverDeskMutations(
    validateExecution: () -> Unit,
    token: ShopDataScopeToken,
    database: CoreRoomDatabase,
): Boolean {
    validateExecution()
    // Only the local mutation authority recovers entries; any other mode reports success without
    // reading storage.
    if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
        validateExecution()
        return true
    }
    val prefix = DeskMutationPublicationStore.prefix(token.shopId)
    val entities = database.coreKeyValueDao().getByKeyPrefix(prefix)
    validateExecution()
    // Every entry is awaited before the results are combined, so one failure doesn't skip the
    // rest. No stored entries yields true.
    return entities
        .map { entity ->
            async { recoverAttempt(database, token, entity, validateExecution) }
        }
        .awaitAll()
        .all { it }
}
