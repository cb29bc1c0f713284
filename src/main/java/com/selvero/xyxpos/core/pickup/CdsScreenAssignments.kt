/*
 * Stores each shop's display-screen configs as two JSON lists in key-value rows, one for pickup
 * and one for the dining queue, each keyed by screen sn. read turns both rows into maps, and
 * effective answers for one purpose, with owner deciding which list controls a screen. save runs
 * inside a transaction: it rereads both rows, merges the changes, silences the same screen in the
 * other list and rewrites both rows.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueChange
import com.selvero.xyxpos.core.diningqueue.DiningQueueReplication

class CdsScreenAssignments private constructor(
    val pickup: Map<String, PickupScreenConfig>,
    val diningQueue: Map<String, PickupScreenConfig>
) {
    /**
     * Returns null when the purpose's list has no entry for sn. Example: pickup is enabled and the
     * dining queue has only voice, so owner gives PICKUP and the dining-queue config comes back
     * with enabled and voice false.
     */
    fun effective(purpose: CdsScreenPurpose, sn: String): PickupScreenConfig? {
        val pickupConfig = pickup[sn]
        val diningQueueConfig = diningQueue[sn]
        val active = if (purpose == CdsScreenPurpose.PICKUP) pickupConfig else diningQueueConfig
        // A screen owned by the other purpose is reported as disabled and silent.
        return active?.let { config ->
            if (owner(pickupConfig, diningQueueConfig) == purpose) config
            else config.copy(enabled = false, voice = false)
        }
    }

    companion object {
        /**
         * For shop 42 this gives dining_queue:42:screens, while pickup uses PickupStore's key.
         */
        fun diningQueueKey(shopId: Long) = "$KEY_PREFIX$shopId$KEY_SUFFIX"

        /**
         * A missing row or a null value yields an empty map, and a repeated sn keeps the later
         * entry.
         */
        fun read(db: CoreRoomDatabase, token: ShopDataScopeToken): CdsScreenAssignments {
            ShopDataScope.requireUnchanged(token)
            val rows = db.coreKeyValueDao()
                .getByKeys(listOf(PickupStore.screensKey(token.shopId), diningQueueKey(token.shopId)))
                .associateBy { it.key }
            val pickup = rows[PickupStore.screensKey(token.shopId)]?.value
                ?.let(PickupJson::screens).orEmpty()
                .associateBy { it.sn }
            val diningQueue = rows[diningQueueKey(token.shopId)]?.value
                ?.let(PickupJson::screens).orEmpty()
                .associateBy { it.sn }
            ShopDataScope.requireUnchanged(token)
            return CdsScreenAssignments(pickup, diningQueue)
        }

        fun save(
            db: CoreRoomDatabase,
            token: ShopDataScopeToken,
            purpose: CdsScreenPurpose,
            changes: List<PickupScreenConfig>
        ) {
            if (changes.isEmpty()) return
            // Reading and then rewriting the rows needs an open transaction, and check throws
            // otherwise.
            check(db.inTransaction())
            val snapshot = read(db, token)
            val pickup = snapshot.pickup.toMutableMap()
            val diningQueue = snapshot.diningQueue.toMutableMap()
            val target = if (purpose == CdsScreenPurpose.PICKUP) pickup else diningQueue
            val competitor = if (purpose == CdsScreenPurpose.PICKUP) diningQueue else pickup
            // Later changes for the same sn overwrite earlier ones. Only enabled or voiced changes
            // switch off an existing entry in the other list, and no entry is added there.
            changes.forEach { changed ->
                target[changed.sn] = changed
                // An active screen can only serve one purpose; switch off the other one.
                if (changed.enabled || changed.voice) {
                    competitor[changed.sn]?.let { existing ->
                        competitor[changed.sn] = existing.copy(enabled = false, voice = false)
                    }
                }
            }
            // Both rows are written every time, sorted by sn so that the JSON order does not
            // follow map order.
            val rows = listOf(
                CoreKeyValueEntity(
                    PickupStore.screensKey(token.shopId),
                    JSON.toJSONString(pickup.values.sortedBy { it.sn })
                ),
                CoreKeyValueEntity(
                    diningQueueKey(token.shopId),
                    JSON.toJSONString(diningQueue.values.sortedBy { it.sn })
                )
            )
            val dao = db.coreKeyValueDao()
            rows.forEach { dao.insertOrReplace(it) }
            // The replication hook is nullable, and when it is unset only the local write happens.
            DiningQueueReplication.persist?.invoke(db, token, DiningQueueChange(values = rows))
        }

        fun owner(
            pickup: PickupScreenConfig?,
            diningQueue: PickupScreenConfig?
        ): CdsScreenPurpose? = when {
            // Enabled beats voice, and on equal flags the dining queue wins, so with nothing on no
            // purpose owns the screen.
            diningQueue?.enabled == true -> CdsScreenPurpose.DINING_QUEUE
            pickup?.enabled == true -> CdsScreenPurpose.PICKUP
            diningQueue?.voice == true -> CdsScreenPurpose.DINING_QUEUE
            pickup?.voice == true -> CdsScreenPurpose.PICKUP
            else -> null
        }

        private const val KEY_PREFIX = "dining_queue:"
        private const val KEY_SUFFIX = ":screens"
    }
}
