/*
 * Serves per-shop runtime configuration read from the Room database, keeping each kind in its own
 * revision-tagged cache. Every accessor first captures the current shop token, then asks its cache
 * for a value matching that token and the current revision; on a miss the block queries the DAOs
 * for that shop. After each load, requireUnchanged checks that the shop scope still matches the
 * captured token, so rows read across a shop switch are not handed back under the old token.
 * Settlement config is tied to two revisions at once, and clear empties every cache.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSettlementConfig
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import java.math.BigDecimal

object ShopRuntimeConfigManager {
    /**
     * Four of these caches are tagged with the master data revision alone, passed as a function
     * reference so the cache reads it itself.
     */
    private val scanConfigCache = ShopScopedRevisionCache<Long, List<ShopScanConfigEntity>>()
    private val stallCache = ShopScopedRevisionCache<Long, List<ShopStallEntity>>()
    private val cashReceiptAmountCache = ShopScopedRevisionCache<Long, List<BigDecimal>>()
    private val payeeBillCache = ShopScopedRevisionCache<Long, ShopPayeeBillEntity?>()
    private val settlementConfigCache = ShopScopedRevisionCache<SettlementRevision, OrderSettlementConfig>()

    fun scanConfigs(): List<ShopScanConfigEntity> {
        val shopId = ShopDataScope.captureToken()
        return scanConfigCache.getOrLoad(shopId, OrderSyncBridge::currentMasterDataRevision) {
            CoreDatabaseManager.database.shopScanConfigDao().getAll(shopId.shopId).also {
                // Runs after the query so a shop change during the read is caught before the list
                // is returned.
                ShopDataScope.requireUnchanged(shopId)
            }.toList()
        }
    }

    /**
     * Filters the cached list on every call; rows whose source string maps to a different value
     * are dropped.
     */
    fun scanConfigs(source: ShopScanConfigSource): List<ShopScanConfigEntity> =
        scanConfigs().filter { ShopScanConfigSource.fromValue(it.source) == source }

    fun stalls(): List<ShopStallEntity> {
        val shopId = ShopDataScope.captureToken()
        return stallCache.getOrLoad(shopId, OrderSyncBridge::currentMasterDataRevision) {
            CoreDatabaseManager.database.shopStallDao().getAll(shopId.shopId).also {
                ShopDataScope.requireUnchanged(shopId)
            }.toList()
        }
    }

    fun cashReceiptAmounts(): List<BigDecimal> {
        val shopId = ShopDataScope.captureToken()
        return cashReceiptAmountCache.getOrLoad(shopId, OrderSyncBridge::currentMasterDataRevision) {
            val denominations = CoreDatabaseManager.database.shopCashDenominationDao().getAll(shopId.shopId)
            ShopDataScope.requireUnchanged(shopId)
            // The cache holds the derived preset amounts rather than the denomination rows, so the
            // conversion runs only on a load.
            denominations.toCashReceiptPresetAmounts()
        }
    }

    /**
     * No loader is passed here, so this never queries the database; it only reads what the cache
     * already holds.
     */
    fun peekCashReceiptAmounts(): List<BigDecimal>? {
        // Without a current shop scope there is nothing cached to peek at.
        val shopId = runCatching { ShopDataScope.captureToken() }.getOrNull() ?: return null
        return cashReceiptAmountCache.peek(shopId, OrderSyncBridge::currentMasterDataRevision)
    }

    fun payeeBill(): ShopPayeeBillEntity? {
        val shopId = ShopDataScope.captureToken()
        return payeeBillCache.getOrLoad(shopId, OrderSyncBridge::currentMasterDataRevision) {
            // Only the first row is kept, so an empty table caches null.
            CoreDatabaseManager.database.shopPayeeBillDao().getAll(shopId.shopId).also {
                ShopDataScope.requireUnchanged(shopId)
            }.firstOrNull()
        }
    }

    fun settlementConfig(): OrderSettlementConfig {
        val shopId = ShopDataScope.captureToken()
        return settlementConfigCache.getOrLoad(
            shopId,
            {
                // The two revisions form one key, so a change in either forces a reload, e.g.
                // moving from (5, 2) to (5, 3).
                SettlementRevision(
                    masterData = OrderSyncBridge.currentMasterDataRevision(),
                    settlementConfig = OrderSyncBridge.currentSettlementConfigRevision(),
                )
            },
        ) {
            val database: CoreRoomDatabase = CoreDatabaseManager.database
            // The pay channel query is the only one not filtered by shop id; productTax is true
            // only when an info row exists and its flag is true.
            OrderSettlementConfig(
                database.shopAdditionalFeeDao().getAll(shopId.shopId),
                database.shopEraseConfigDao().getAll(shopId.shopId),
                database.payChannelDao().getAll(),
                database.shopPayChannelDao().getAll(shopId.shopId),
                database.shopServiceFeeDao().getAll(shopId.shopId),
                database.shopTaxFeeDao().getAll(shopId.shopId),
                database.shopInfoDao().getById(shopId.shopId)?.productTax == true,
            ).also {
                ShopDataScope.requireUnchanged(shopId)
            }
        }
    }

    /**
     * Empties the caches for all shops; the next accessor call loads again.
     */
    fun clear() {
        scanConfigCache.clear()
        stallCache.clear()
        cashReceiptAmountCache.clear()
        payeeBillCache.clear()
        settlementConfigCache.clear()
    }

    /**
     * Data class equality lets the pair act as a single revision value.
     */
    private data class SettlementRevision(
        val masterData: Long,
        val settlementConfig: Long,
    )
}
