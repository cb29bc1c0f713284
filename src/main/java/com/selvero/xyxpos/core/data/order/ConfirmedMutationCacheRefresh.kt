/*
 * Replays a stored cache-refresh marker for a shop after a confirmed mutation. It reads the marker
 * from the key-value store, refreshes inventory, publishes settlement desks and then deletes the
 * marker in a shop-scoped transaction. The scope token is checked again around each store access.
 * Failures other than cancellation go to onFailure and are not thrown.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.CancellationException

internal fun refreshCommittedMutationViews(
    refreshInventory: () -> Unit,
    publishOrderProjection: () -> Unit,
) {
    // Both actions always run, and the first exception is thrown at the end with later ones
    // attached as suppressed. A failed inventory refresh therefore still lets the desk publish
    // run.
    var failure: Exception? = null
    for (action in listOf(refreshInventory, publishOrderProjection)) {
        try {
            action()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val first = failure
            if (first == null) {
                failure = error
            } else if (first !== error) {
                first.addSuppressed(error)
            }
        }
    }
    failure?.let { throw it }
}

internal fun confirmedMutationCacheRefreshKey(shopId: Long): String {
    require(shopId > 0L)
    return "confirmed_mutation_cache_refresh:$shopId"
}

/**
 * Returns true when requested is true, or when the old marker's publishLocalProjection is anything
 * but false. A null marker or a missing key gives false, and an unparseable marker gives true. For
 * example, {"publishLocalProjection":false} with requested=false gives false.
 */
internal fun requiresRecoveredLocalProjection(
    requested: Boolean,
    previousMarker: String?,
): Boolean = requested || runCatching {
    previousMarker
        ?.let { JSON.parseObject(it) }
        ?.get("publishLocalProjection")
        ?.let { it != false }
        ?: false
}.getOrDefault(true)

internal fun refreshConfirmedMutationCache(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    validateExecution: () -> Unit,
    refresh: (Boolean) -> Unit,
    publishSettlementDesks: (List<Long>) -> Unit = {},
    onFailure: (String, Exception) -> Unit,
): Boolean {
    val shopId = token.shopId
    validateExecution()
    ShopDataScope.requireUnchanged(token)
    val keyValueDao = database.coreKeyValueDao()
    val key = confirmedMutationCacheRefreshKey(shopId)
    val pending = keyValueDao.getByKey(key)
    ShopDataScope.requireUnchanged(token)
    // No marker means there is nothing to replay, and that counts as success.
    if (pending == null) return true
    val payload = pending.value
    return try {
        val plan = JSON.parseObject(payload)
        // A marker that belongs to another shop throws here and goes through the onFailure path
        // below.
        require(plan.getLongValue("shopId") == shopId) { "库存缓存恢复标记店铺不匹配" }
        refreshCommittedMutationViews(
            refreshInventory = {
                refresh(plan.getBooleanValue("publishLocalProjection"))
            },
            publishOrderProjection = {
                publishSettlementDesks(
                    OrderSettlementDeskPolicy.pendingOrderIds(payload),
                )
            },
        )
        // Deleting by both key and value removes only the marker read above. A newer marker
        // written meanwhile survives, and cleared then becomes false.
        ShopScopedDatabaseTransaction.run(database, token, validateExecution) {
            keyValueDao.deleteByKeyAndValue(key, payload)
        }
        // The marker counts as consumed only once it is gone from the store.
        val cleared = keyValueDao.getByKey(key) == null
        ShopDataScope.requireUnchanged(token)
        cleared
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // On failure the marker stays in the store and false is returned, so a later call can
        // replay it.
        onFailure(payload, error)
        false
    }
}
