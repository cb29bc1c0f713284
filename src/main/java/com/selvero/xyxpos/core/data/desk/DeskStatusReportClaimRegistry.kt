/*
 * Allows at most one report per desk for each database and shop-scope token, kept in a map shared
 * by the two synchronized methods. claim returns a new Claim, or returns null and flags the held
 * claim for a rerun. release removes the owner's claim and says whether another claim attempt
 * arrived in the meantime.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal class DeskStatusReportClaimRegistry {
    private val entries = LinkedHashMap<Key, Claim>()

    /** Returns null and marks the existing claim for a rerun when the desk is already claimed. */
    @Synchronized
    fun claim(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long,
    ): Claim? {
        val key = Key(database, token, deskId)
        val existing = entries[key]
        if (existing != null) {
            existing.rerun = true
            return null
        }
        return Claim(key).also { entries[key] = it }
    }

    @Synchronized
    fun release(claim: Claim): Boolean {
        // Identity check: a stale Claim whose key equals the current one's leaves the current
        // claim in place and returns false.
        if (entries[claim.key] !== claim) return false
        entries.remove(claim.key)
        return claim.rerun
    }

    class Claim internal constructor(internal val key: Key) {
        /**
         * Set in claim and read in release, both under the registry's lock.
         */
        internal var rerun = false
    }

    internal data class Key(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val deskId: Long,
    )
}
