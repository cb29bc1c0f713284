/*
 * Keeps one in-memory snapshot of a shop's advertisement plans and materials, grouped by target
 * source, in line with the ad_plan and ad_material tables. Remote payloads are parsed and checked
 * row by row, written through AdSnapshotWriter, and then republished by rebuilding the cache from
 * the database. The rebuild also runs when the write step fails, so rows that were committed still
 * reach memory. The cache records the shop id it was built for, and readers ignore it when the
 * current shop differs. Each publish calls the registered listeners, logging their errors but
 * rethrowing cancellation.
 */
package com.selvero.xyxpos.core.util

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.ad.AdHttpSnapshotRows
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity
import com.selvero.xyxpos.core.data.ad.AdPlanEntity
import com.selvero.xyxpos.core.data.ad.AdRowDecoder
import com.selvero.xyxpos.core.data.ad.AdRowIdentity
import com.selvero.xyxpos.core.data.ad.AdSnapshotChangePolicy
import com.selvero.xyxpos.core.data.ad.AdSnapshotImportPolicy
import com.selvero.xyxpos.core.data.ad.AdSnapshotMaterializationPolicy
import com.selvero.xyxpos.core.data.ad.AdSnapshotWriter
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 广告缓存管理工具。
 *
 * 使用方式：
 * 1. 广告数据更新后调用 `refreshCache()`，把当前门店的广告按 targetSrc 分组缓存到内存。
 * 2. 业务侧消费广告时，统一调用 `getAdCacheList()`。
 *
 * 设计说明：
 * 1. 再次调用 `refreshCache()` 会重新刷新整份缓存，这是全量覆盖，不是增量合并。
 * 2. `getAdCacheList()` 优先返回当前门店的内存缓存；缓存缺失或门店不匹配时从数据库刷新。
 * 3. `refreshCache()` 读取 `ad_plan` 与 `ad_material` 两份广告表。
 */
object ADManagerUtil {
    /**
     * 当前仅保留一份最新广告缓存。
     * 广告缓存是同一门店的全量快照；记录门店 id，避免切换门店后误读旧缓存。
     */
    @Volatile
    private var scopedCache: ScopedAdCache? = null

    /** 广告缓存发布或失效后需要通知的监听者。 */
    private val cacheChangeListeners = CopyOnWriteArraySet<() -> Unit>()

    /** 获取最新广告缓存，缓存缺失时从数据库刷新。 */
    fun getAdCacheList(): List<ADTargetCache> = loadCacheList()

    /** 只读取内存缓存，不补加载；缓存缺失时返回空列表。 */
    fun getMemoryAdCacheList(): List<ADTargetCache> = peekCacheList().orEmpty()

    /**
     * 应用远程广告明细；解析与读取当前存量处于同一事务，准备失败时仍发布已提交的广告。
     */
    fun applyRemotePayload(body: JSONObject): ADApplyResult =
        applyRemotePayload(body, CoreDatabaseManager.database)

    private fun applyRemotePayload(
        body: JSONObject,
        database: CoreRoomDatabase
    ): ADApplyResult {
        // The token is captured once, so the writer, the reads and the final publish all use the
        // same shop id even if the current shop changes meanwhile.
        val token = ShopDataScope.captureToken()
        val writer = AdSnapshotWriter(database, token)
        try {
            writer.step("prepare raw=$body") {
                // Parsing and reading the stored rows share one transaction, so validation and the
                // later apply see the same existing rows.
                val existing = database.runInTransaction(Callable {
                    Triple(
                        parseRemoteSnapshot(body, database),
                        database.adPlanDao().getAll(token.shopId),
                        database.adMaterialDao().getAll(token.shopId)
                    )
                })
                val remote = existing.first
                // Per-row parse failures are carried into the writer so they are returned in the
                // result and do not abort the whole payload.
                writer.failures += remote.failures
                writer.apply(remote.plans, remote.materials, existing.second, existing.third)
            }
        } catch (error: Throwable) {
            // On failure the cache is still rebuilt from whatever was committed. A failure of that
            // rebuild is attached as suppressed, so the original error is the one rethrown.
            try {
                writer.step("publish committed advertisement") { refreshCache(database, token.shopId) }
            } catch (publishError: Throwable) {
                error.addSuppressed(publishError)
            }
            throw error
        }
        writer.step("publish committed advertisement") { refreshCache(database, token.shopId) }
        // The changed flag is derived only from the row count: zero written rows reports unchanged
        // even when failures were collected.
        return ADApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures)
    }

    fun isCacheConsistentWithRemotePayload(body: JSONObject): Boolean =
        isCacheConsistentWithRemotePayload(body, CoreDatabaseManager.database)

    private fun isCacheConsistentWithRemotePayload(
        body: JSONObject,
        database: CoreRoomDatabase
    ): Boolean {
        val requireCurrentShopId = ShopDataScope.requireCurrentShopId()
        val remote = parseRemoteSnapshot(body, database)
        // Any rejected row makes the payload count as inconsistent before the database is
        // compared.
        if (remote.failures.isNotEmpty()) return false
        val stored = database.adPlanDao().getAll(requireCurrentShopId)
        val storedMaterials = database.adMaterialDao().getAll(requireCurrentShopId)
        // A cache built for another shop becomes null here, so the cached lists passed below are
        // null rather than empty.
        val current = scopedCache?.takeIf { it.shopId == requireCurrentShopId }
        return AdSnapshotMaterializationPolicy.isConsistent(
            remotePlans = remote.plans,
            remoteMaterials = remote.materials,
            databasePlans = stored,
            databaseMaterials = storedMaterials,
            cachedPlans = current?.targets?.flatMap { it.plans.map(ADPlanCache::plan) },
            cachedMaterials = current?.targets?.flatMap { it.plans.flatMap(ADPlanCache::adMaterials) },
            planIdSelector = { it.id },
            materialIdSelector = { it.id }
        ).also { ShopDataScope.requireUnchanged(requireCurrentShopId) }
    }

    /**
     * 校验主机广告快照已完整写入数据库并发布到内存缓存；内存缓存不一致时按同一门店刷新一次。
     */
    fun ensureImportedSnapshotPublished(
        database: CoreRoomDatabase,
        expectedPlans: List<AdPlanEntity>,
        expectedMaterials: List<AdMaterialEntity>,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId()
    ) {
        val storedPlans = database.adPlanDao().getAll(expectedShopId)
        val storedMaterials = database.adMaterialDao().getAll(expectedShopId)
        val databaseMatches = AdSnapshotMaterializationPolicy.isDatabaseConsistent(
            remotePlans = expectedPlans,
            remoteMaterials = expectedMaterials,
            databasePlans = storedPlans,
            databaseMaterials = storedMaterials,
            planIdSelector = { it.id },
            materialIdSelector = { it.id }
        )
        // require throws IllegalArgumentException, and the message carries both the expected and
        // the stored counts for plans and materials.
        require(databaseMatches) {
            "主机广告快照未完整写入：expectedPlans=${expectedPlans.size}, actualPlans=${storedPlans.size}, " +
                "expectedMaterials=${expectedMaterials.size}, actualMaterials=${storedMaterials.size}"
        }
        // The memory cache is rebuilt at most once. The second check below fails only if that
        // rebuild still does not match the expected rows.
        if (!isMemorySnapshotConsistent(expectedShopId, expectedPlans, expectedMaterials)) {
            refreshCache(database, expectedShopId)
        }
        require(isMemorySnapshotConsistent(expectedShopId, expectedPlans, expectedMaterials)) {
            "主机广告快照未完整发布到内存缓存：plans=${expectedPlans.size}, materials=${expectedMaterials.size}"
        }
        ShopDataScope.requireUnchanged(expectedShopId)
    }

    /** 清空内存缓存。 */
    fun clearMemoryCache() {
        // Unlike invalidateAfterDatabaseImport, this clears silently and calls no listeners.
        scopedCache = null
    }

    /**
     * 仅在门店 token 未变化时清空内存缓存并通知监听者，避免旧任务误伤新门店。
     */
    fun invalidateAfterDatabaseImport(token: ShopDataScopeToken) {
        // The cache is cleared through withUnchanged with the token, and each listener is guarded
        // by a scope check on the same token before it runs.
        ShopDataScope.withUnchanged(token) { scopedCache = null }
        cacheChangeListeners.forEach { listener ->
            ShopDataScope.requireUnchanged(token)
            try {
                listener()
            } catch (error: Throwable) {
                // Cancellation propagates. Any other listener error is logged, so one failing
                // listener does not stop the rest.
                if (error is CancellationException) throw error
                CoreLogger.e("ADManagerUtil", "整库导入后广告失效通知失败 token=$token", error)
            }
        }
    }

    /** 按当前门店从数据库刷新广告缓存。 */
    fun refreshCache(): List<ADTargetCache> = refreshCache(CoreDatabaseManager.database)

    /**
     * 优先返回内存缓存，缓存缺失时从数据库刷新。
     */
    fun loadCacheList(): List<ADTargetCache> = peekCacheList() ?: refreshCache()

    /** 当前门店的广告缓存是否已就绪。 */
    fun isCacheReady(): Boolean {
        // With no current shop the cache is never ready, even if a snapshot is held.
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return false
        return scopedCache?.shopId == shopId
    }

    /** 安全查询内存缓存，门店不一致时返回 null，避免引用旧快照。 */
    fun peekCacheList(): List<ADTargetCache>? {
        // Returns null, not an empty list, when no shop is set or the cache belongs to another
        // shop; loadCacheList relies on that to trigger a rebuild.
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return null
        val cache = scopedCache?.takeIf { it.shopId == shopId }
        return cache?.targets
    }

    /** 广告缓存发布后的内存可见通知。 */
    fun addCacheChangeListener(listener: () -> Unit) { cacheChangeListeners.add(listener) }

    /** 监听者生命周期结束后必须解绑，避免广告快照刷新遗留僵尸监听者。 */
    fun removeCacheChangeListener(listener: () -> Unit) { cacheChangeListeners.remove(listener) }

    /** 按指定门店刷新广告缓存；写入前确认门店未变化，避免回填旧门店广告。 */
    fun refreshCache(database: CoreRoomDatabase, expectedShopId: Long = ShopDataScope.requireCurrentShopId()): List<ADTargetCache> {
        val plans = database.adPlanDao().getAll(expectedShopId)
        val materials = database.adMaterialDao().getAll(expectedShopId)

        // Materials are looked up by plan id only, so materials whose plan is not among these
        // plans never reach the cache.
        val materialsByPlanId = materials.groupBy { it.planId }
        // A null targetSrc is grouped under the empty string, and the sorted map orders groups by
        // targetSrc. Plans with null, "b" and "a" give groups "", "a", "b".
        val plansByTargetSrc = plans.groupBy { it.targetSrc.orEmpty() }.toSortedMap()

        val targetCaches = plansByTargetSrc.map { (targetSrc, planByTargetSrc) ->
            val plansCache = planByTargetSrc
                .sortedWith(compareBy<AdPlanEntity> { it.id }.thenBy { it.planName.orEmpty() })
                .map { plan ->
                    ADPlanCache(
                        plan = plan,
                        adMaterials = materialsByPlanId[plan.id]
                            .orEmpty()
                            .sortedWith(compareBy<AdMaterialEntity> { it.sortOrder ?: Int.MAX_VALUE }.thenBy { it.id })
                    )
                }

            ADTargetCache(
                targetSrc = targetSrc,
                plans = plansCache
            )
        }
        // The scope check comes after the reads and before the assignment, so a shop switch during
        // the rebuild does not publish rows of the old shop.
        ShopDataScope.requireUnchanged(expectedShopId)
        scopedCache = ScopedAdCache(expectedShopId, targetCaches)
        // Listeners run synchronously on the refreshing thread after the new cache is visible.
        cacheChangeListeners.forEach { listener ->
            try {
                listener()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                CoreLogger.e("ADManagerUtil", "广告缓存监听失败 shopId=$expectedShopId", error)
            }
        }
        return targetCaches
    }

    /**
     * 远程广告快照的解析结果，以及逐行导入失败。
     */
    private data class RemoteAdSnapshot(
        val plans: List<AdPlanEntity>,
        val materials: List<AdMaterialEntity>,
        val failures: List<Exception>
    )

    private fun parseRemoteSnapshot(body: JSONObject, database: CoreRoomDatabase): RemoteAdSnapshot {
        val snapshot = AdHttpSnapshotRows.read(body)
        val shopId = ShopDataScope.requireCurrentShopId()
        val failures = mutableListOf<Exception>()
        // 本次下发中可识别的计划 id，素材必须挂在其中之一
        val remotePlanIds = snapshot.getValue("ad_plan")
            .filterIsInstance<JSONObject>()
            .mapNotNull { AdRowIdentity.readableForSelection(it, "id") }
            .toSet()
        /**
         * Takes the raw snapshot, a supplier of the stored rows converted to JSON objects, a
         * per-row validator and a per-row failure callback. The result is read below as a map
         * keyed by table name.
         */
        val prepared = AdSnapshotImportPolicy.prepare(
            snapshot,
            {
                mapOf(
                    "ad_plan" to database.adPlanDao().getAll(shopId).map { JSON.parseObject(JSON.toJSONString(it)) },
                    "ad_material" to database.adMaterialDao().getAll(shopId).map { JSON.parseObject(JSON.toJSONString(it)) }
                )
            },
            { table, row ->
                if (table == "ad_plan") { AdHttpSnapshotRows.validatePlan(row); JSONObject(row).toAdPlanEntity() }
                else JSONObject(row).toAdMaterialEntity().also {
                    // A material whose planId is not a readable plan id in this same payload is
                    // rejected as a row failure.
                    require(it.planId in remotePlanIds) { "广告素材缺少本次真实计划 planId=${it.planId}" }
                }
                // The decoded entity is discarded; the validator only needs to throw or complete.
                Unit
            },
            { table, row, error ->
                failures += error
                CoreLogger.e("ADManagerUtil", "advertisement row import failed shopId=$shopId table=$table raw=${JSON.toJSONString(row)}", error)
            }
        )
        /**
         * Rows are decoded again from the prepared output, and plans are sorted by id so later
         * comparisons see a stable order.
         */
        val plans = prepared.getValue("ad_plan").map { JSONObject(it).toAdPlanEntity() }.sortedBy { it.id }
        val currentPlanIds = plans.map { it.id }.toSet()
        /**
         * This second filter drops materials whose plan passed the id check above but was itself
         * rejected during preparation.
         */
        val materials = prepared.getValue("ad_material").map { JSONObject(it).toAdMaterialEntity() }
            .filter { it.planId in currentPlanIds }
            .sortedBy { it.id }
        return RemoteAdSnapshot(plans, materials, failures)
    }

    /**
     * 指定门店的内存缓存是否与给定的计划和素材一致；缓存缺失或门店不匹配时视为不一致。
     */
    private fun isMemorySnapshotConsistent(
        requestShopId: Long,
        remotePlans: List<AdPlanEntity>,
        remoteMaterials: List<AdMaterialEntity>
    ): Boolean {
        // Missing cache or a different shop counts as inconsistent and makes the caller rebuild.
        val current = scopedCache?.takeIf { it.shopId == requestShopId } ?: return false
        val currentPlans = current.targets.flatMap { it.plans.map(ADPlanCache::plan) }
        val currentMaterials = current.targets.flatMap { it.plans.flatMap(ADPlanCache::adMaterials) }
        // Both the plan comparison and the material comparison, keyed by id, must report no
        // change.
        return !AdSnapshotChangePolicy.compare(remotePlans, currentPlans) { it.id }.changed &&
            !AdSnapshotChangePolicy.compare(remoteMaterials, currentMaterials) { it.id }.changed
    }

    /**
     * Decoding stamps the shop id that is current at call time, not the captured token.
     */
    private fun JSONObject.toAdPlanEntity(): AdPlanEntity =
        AdRowDecoder.plan(this, ShopDataScope.requireCurrentShopId())

    private fun JSONObject.toAdMaterialEntity(): AdMaterialEntity =
        AdRowDecoder.material(this, ShopDataScope.requireCurrentShopId())

    /**
     * Pairs the built targets with the shop they came from, so one volatile swap publishes both
     * together.
     */
    private data class ScopedAdCache(
        val shopId: Long,
        val targets: List<ADTargetCache>
    )

}
