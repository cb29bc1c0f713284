/*
 * Allows at most one active claim per database, scope token and target pair, guarded by the
 * instance monitor. A second claim for the same key is refused but records its trigger, and
 * release hands that trigger back so the holder can rerun.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class InventoryReportClaimRegistry {
    data class Key(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val target: Pair<String, Long>,
    )

    class Claim(internal val key: Key) {
        internal var rerunTrigger: String? = null
    }

    private val entries = LinkedHashMap<Key, Claim>()

    @Synchronized
    fun claim(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        target: Pair<String, Long>,
        trigger: String,
    ): Claim? {
        val key = Key(database, token, target)
        // An active claim only remembers the latest trigger so the holder can rerun after release.
        entries[key]?.let {
            it.rerunTrigger = trigger
            return null
        }
        return Claim(key).also { entries[key] = it }
    }

    @Synchronized
    fun release(claim: Claim): String? {
        // Identity check: a stale claim whose key now belongs to a newer claim releases nothing
        // and returns null.
        if (entries[claim.key] !== claim) return null
        entries.remove(claim.key)
        return claim.rerunTrigger
    }
}
