/*
 * Returns the current login session for the token's shop. It uses the cache when the cached
 * session belongs to that shop, and otherwise rebuilds the session from key-value rows. The
 * generation read before the database read is compared again afterwards. A restored session
 * reaches the cache only if no other writer changed it in between; otherwise the newer cached
 * session wins.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun loadCurrentLoginSessionBlock(
    token: ShopDataScopeToken,
    databaseProvider: () -> CoreRoomDatabase,
): PosStaffLoginSession? {
    ShopDataScope.requireUnchanged(token)
    // A cached session for another shop is skipped, not cleared. The generation noted here is
    // compared after the load.
    val generation = synchronized(PosStaffSession.currentLoginSessionLock) {
        val session = PosStaffSession.cachedCurrentLoginSession
        if (
            session != null &&
            session.shopId == token.shopId
        ) {
            return session
        }
        PosStaffSession.currentLoginSessionGeneration
    }
    // Positions are fixed: 0 is the staff id, 1 is the name, and the rest come from
    // currentLoginSessionKeys. That list needs at least four entries for keys[5] below.
    val keys = ShopDataScope.withUnchanged(token) {
        listOf(
            PosStaffSession.CURRENT_STAFF_ID_KEY,
            PosStaffSession.CURRENT_STAFF_NAME_KEY,
        ) + PosStaffSession.currentLoginSessionKeys()
    }
    val values = databaseProvider().coreKeyValueDao()
        .getByKeys(keys)
        .associate { it.key to it.value }
    // A session is built only when the staff id parses to a positive long and the keys[2] value is
    // not blank. An id of "0" or "abc" gives null. Missing values become empty strings, and
    // keys[5] falls back to 0L.
    val restored = values[keys[0]]
        ?.toLongOrNull()
        ?.takeIf { it > 0 && values[keys[2]].orEmpty().isNotBlank() }
        ?.let { staffId ->
            PosStaffLoginSession(
                token.shopId,
                staffId,
                values[keys[1]].orEmpty(),
                values[keys[2]].orEmpty(),
                values[keys[3]].orEmpty(),
                values[keys[4]].orEmpty(),
                values[keys[5]]?.toLongOrNull() ?: 0L,
            )
        }
    coroutineContext.ensureActive()
    return ShopDataScope.withUnchanged(token) {
        synchronized(PosStaffSession.currentLoginSessionLock) {
            // Another writer changed the session during the load, so the restored value is
            // dropped.
            if (PosStaffSession.currentLoginSessionGeneration != generation) {
                PosStaffSession.cachedCurrentLoginSession
                    ?.takeIf { it.shopId == token.shopId }
            } else {
                // A null restore leaves the cache and the generation untouched and returns null.
                restored?.also {
                    PosStaffSession.cachedCurrentLoginSession = it
                    PosStaffSession.currentLoginSessionGeneration += 1
                }
            }
        }
    }
}
