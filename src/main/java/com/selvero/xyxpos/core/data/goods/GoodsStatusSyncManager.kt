/*
 * Writes goods-status changes received from sync into the local goods tables, then refreshes the
 * caches derived from them; local submissions are handed straight to GoodsStatusCommands.
 * applyRemoteChanges checks the shop scope, the shop id and the snapshot version before passing
 * the items to applyLocalChanges. applyLocalChanges writes each item in its own transaction,
 * guarded by the watermark kept in GoodsStatusSnapshotVersions. Failures of single items and of
 * refresh steps are collected so the remaining work continues, and are handed to
 * SyncFailureIsolation at the end. Each database write and refresh step runs inside
 * ShopDataScope.withUnchanged, tied to the shop token.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

object GoodsStatusSyncManager {
    private const val TAG = "GoodsStatusSync"

    suspend fun submitLocalChanges(
        items: Collection<GoodsStatusChangedItem>,
        triggerType: String,
    ): GoodsStatusChangeResult = GoodsStatusCommands.change(items, triggerType)

    /**
     * Runs the same three refresh steps as the end of applyLocalChanges, under a fixed reason. It
     * has no per-step isolation, so the first exception skips the later steps.
     */
    internal fun refreshCommittedCache(token: ShopDataScopeToken) {
        ShopDataScope.withUnchanged(token) {
            RealDataSyncRepository().invalidateTaskSnapshot(
                RealDataSyncTask.GOODS_DATA,
                "goods_status_committed",
            )
            GoodsInfoManager.refreshCache()
            OrderSyncBridge.notifyMasterDataImported()
        }
    }

    /**
     * The default token is captured when the call is made. The checks run in this order: scope
     * unchanged, shop id match, version present, then version term equal to the live term
     * (otherwise MASTER_CHANGED).
     */
    fun applyRemoteChanges(
        payload: GoodsStatusChangedSyncPayload,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): List<GoodsStatusChangedItem> {
        ShopDataScope.requireUnchanged(expectedShopToken)
        require(expectedShopToken.shopId == payload.shopId) {
            "商品状态消息不属于当前店铺：remote=${payload.shopId}"
        }
        val version = payload.snapshotVersion
            ?: throw IllegalArgumentException("GOODS_STATUS_VERSION_MISSING")
        GoodsStatusSnapshotVersions.validate(expectedShopToken, version)
        return applyLocalChanges(
            items = payload.items,
            trigger = "remote_${payload.trigger}",
            expectedShopToken = expectedShopToken,
            snapshotVersion = version,
        )
    }

    private fun applyLocalChanges(
        items: Collection<GoodsStatusChangedItem>,
        trigger: String,
        expectedShopToken: ShopDataScopeToken,
        snapshotVersion: GoodsStatusSnapshotVersion,
    ): List<GoodsStatusChangedItem> {
        val database = CoreDatabaseManager.database
        // Touches the writable database once, before the per-item transactions begin.
        database.openHelper.writableDatabase
        // 单条失败只记录并继续处理其余条目，最后统一抛出
        val failures = mutableListOf<Exception>()
        // Skipped and failed items map to null, so the returned list holds only the items actually
        // written.
        val changed = items.mapNotNull { item ->
            try {
                ShopDataScope.withUnchanged(expectedShopToken) {
                    database.runInTransaction<GoodsStatusChangedItem?> {
                        // The check, the update and record() share one transaction. A redelivery
                        // at (T, 5) of an item already recorded at (T, 5) returns null and writes
                        // nothing.
                        if (GoodsStatusSnapshotVersions.isAlreadyAccepted(item, expectedShopToken, snapshotVersion)) {
                            return@runInTransaction null
                        }
                        // Each branch loads the target by id, requires its deptId to be this shop,
                        // and copies enabled into status. A missing row raises
                        // GOODS_STATUS_TARGET_MISSING, which rolls this item back and is collected
                        // as a failure.
                        when (item.targetType) {
                            GoodsStatusTargetType.GOODS -> database.goodsInfoDao().getById(item.targetId)?.let { entity ->
                                require(entity.deptId == expectedShopToken.shopId) { "GOODS_STATUS_SHOP_MISMATCH" }
                                database.goodsInfoDao().update(entity.copy(status = item.enabled))
                            } ?: error("GOODS_STATUS_TARGET_MISSING")
                            GoodsStatusTargetType.PACKAGE -> database.goodsPackageDao().getById(item.targetId)?.let { entity ->
                                require(entity.deptId == expectedShopToken.shopId) { "GOODS_STATUS_SHOP_MISMATCH" }
                                database.goodsPackageDao().update(entity.copy(status = item.enabled))
                            } ?: error("GOODS_STATUS_TARGET_MISSING")
                            GoodsStatusTargetType.SPECIFICATION -> database.assGoodsSpecificationDao()
                                .getById(item.targetId)?.let { entity ->
                                    require(entity.deptId == expectedShopToken.shopId) { "GOODS_STATUS_SHOP_MISMATCH" }
                                    database.assGoodsSpecificationDao().update(entity.copy(status = item.enabled))
                                } ?: error("GOODS_STATUS_TARGET_MISSING")
                            GoodsStatusTargetType.INGREDIENT -> database.goodsIngredientDao().getById(item.targetId)?.let { entity ->
                                require(entity.deptId == expectedShopToken.shopId) { "GOODS_STATUS_SHOP_MISMATCH" }
                                database.goodsIngredientDao().update(entity.copy(status = item.enabled))
                            } ?: error("GOODS_STATUS_TARGET_MISSING")
                            GoodsStatusTargetType.PRACTICE -> database.goodsPracticeDao().getById(item.targetId)?.let { entity ->
                                require(entity.deptId == expectedShopToken.shopId) { "GOODS_STATUS_SHOP_MISMATCH" }
                                database.goodsPracticeDao().update(entity.copy(status = item.enabled))
                            } ?: error("GOODS_STATUS_TARGET_MISSING")
                        }
                        // Recorded only after the update succeeds in the same transaction, so a
                        // failed update leaves the watermark unchanged and the item can be applied
                        // again later.
                        GoodsStatusSnapshotVersions.record(item, expectedShopToken, snapshotVersion)
                        item
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failures += e
                CoreLogger.e(
                    TAG,
                    "商品状态本地写入失败 shopId=${expectedShopToken.shopId} trigger=$trigger item=$item",
                    e,
                )
                // After the failure is logged, a changed shop scope throws here and aborts the
                // remaining items instead of continuing under another shop.
                ShopDataScope.requireUnchanged(expectedShopToken)
                null
            }
        }

        // Refresh runs whenever any items were given, even if every one was skipped or failed.
        if (items.isNotEmpty()) {
            // The three steps run in order; each failure is collected and logged with its index (0
            // to 2), and does not stop the later steps.
            listOf<() -> Unit>(
                {
                    RealDataSyncRepository().invalidateTaskSnapshot(
                        RealDataSyncTask.GOODS_DATA,
                        "goods_status_$trigger",
                    )
                },
                { GoodsInfoManager.refreshCache() },
                { OrderSyncBridge.notifyMasterDataImported() },
            ).let { steps ->
                steps.forEachIndexed { index, step ->
                    try {
                        ShopDataScope.withUnchanged(expectedShopToken) { step() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        failures += e
                        CoreLogger.e(
                            TAG,
                            "商品状态派生发布失败 shopId=${expectedShopToken.shopId} trigger=$trigger step=$index items=$items",
                            e,
                        )
                        ShopDataScope.requireUnchanged(expectedShopToken)
                    }
                }
            }
        }
        CoreLogger.i(TAG, "商品状态本地同步完成 trigger=$trigger changed=${changed.size}")
        // The collected failures are handed over before returning, so the written items are
        // returned only if this call returns.
        SyncFailureIsolation.requireComplete(failures)
        return changed
    }
}
