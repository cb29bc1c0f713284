/*
 * Writes a new snapshot of ad plans and materials into the Room database, one group of related
 * plans at a time. apply uses union-find to link plans that share a material id across the new and
 * old snapshots, then builds sorted current and previous lists for each group. Each group runs
 * through step. step runs it under ShopDataScope.withUnchanged and records an ordinary failure in
 * failures instead of stopping the other groups. A group is written only if AdSnapshotChangePolicy
 * reports a change. The stored rows must still equal the previous lists, and rowCount grows by
 * each committed group's delta.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

class AdSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
) {
    /**
     * Grows only after a group's transaction has returned, so a failing group adds nothing; the
     * total carries over if the same writer is reused.
     */
    var rowCount = 0
        private set
    /**
     * Holds one entry per group that threw a non-cancellation exception while the scope token was
     * still unchanged.
     */
    val failures = mutableListOf<Exception>()

    /**
     * context is used only in the log message; java.util.concurrent.CancellationException extends
     * IllegalStateException, so it has to be caught before the general Exception clause to be
     * rethrown.
     */
    fun step(context: String, action: () -> Unit) {
        try {
            ShopDataScope.withUnchanged(token, action)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            CoreLogger.e(
                "ADManagerUtil",
                "广告关联域提交失败 shopId=${token.shopId} $context",
                exception,
            )
            // 取消或源域切换不能被记录为普通局部失败。
            ShopDataScope.requireUnchanged(token)
            // Reached only if requireUnchanged returned; if it throws, the error leaves step and
            // apply skips all remaining groups.
            failures += exception
        }
    }

    fun apply(
        plans: List<AdPlanEntity>,
        materials: List<AdMaterialEntity>,
        oldPlans: List<AdPlanEntity>,
        oldMaterials: List<AdMaterialEntity>,
    ) {
        // 新旧计划一并纳入计划集合，任一侧出现的计划都参与分组。
        val planIds = (plans + oldPlans).map(AdPlanEntity::id).toSet()
        // Lookups by plan id; if an id repeats in a list, associateBy keeps the last entry.
        val currentPlans = plans.associateBy(AdPlanEntity::id)
        val prepPlans = oldPlans.associateBy(AdPlanEntity::id)
        // Groups materials by planId; materials whose planId is null are never reached through the
        // plan-id lookups below.
        val currentMaterials = materials.groupBy(AdMaterialEntity::planId)
        val prepMaterials = oldMaterials.groupBy(AdMaterialEntity::planId)

        // 用并查集按“同一 material.id 同时引用两个计划”求连通域，每个连通域单独提交。
        val parents = planIds.associateWith { it }.toMutableMap()
        // Walks parent links up to the root without path compression; getValue cannot fail here
        // because linked only contains ids from planIds.
        fun findRoot(id: Long): Long {
            var current = id
            while (parents.getValue(current) != current) current = parents.getValue(current)
            return current
        }

        // Grouping new and old materials by material id links moves: material 7 under plan 1
        // before and under plan 2 now puts plans 1 and 2 in one group.
        for (materialGroup in (materials + oldMaterials).groupBy(AdMaterialEntity::id).values) {
            val linked = materialGroup
                .mapNotNull(AdMaterialEntity::planId)
                .filter(planIds::contains)
                .distinct()
            // For linked [3, 5, 9], the roots of 5 and 9 are pointed at the root of 3.
            linked.drop(1).forEach { planId ->
                parents[findRoot(planId)] = findRoot(linked.first())
            }
        }

        // A plan that appears only in the old snapshot is missing from combinedPlans but present
        // in previousPlans, so its group still gets its deletion.
        planIds.groupBy(::findRoot).values.forEach { combinedPlanIds ->
            val combinedPlans = combinedPlanIds
                .mapNotNull(currentPlans::get)
                .sortedBy(AdPlanEntity::id)
            val combinedMaterials = combinedPlanIds
                .flatMap { planId -> currentMaterials[planId].orEmpty() }
                .sortedBy(AdMaterialEntity::id)
            val previousPlans = combinedPlanIds
                .mapNotNull(prepPlans::get)
                .sortedBy(AdPlanEntity::id)
            val previousMaterials = combinedPlanIds
                .flatMap { planId -> prepMaterials[planId].orEmpty() }
                .sortedBy(AdMaterialEntity::id)

            // The four lists are serialized to JSON for the log context on every group, even when
            // nothing fails.
            step(
                "plans=${JSON.toJSONString(combinedPlans)} " +
                    "materials=${JSON.toJSONString(combinedMaterials)} " +
                    "previousPlans=${JSON.toJSONString(previousPlans)} " +
                    "previousMaterials=${JSON.toJSONString(previousMaterials)}",
            ) {
                val planDelta = AdSnapshotChangePolicy.compare(
                    combinedPlans,
                    previousPlans,
                    AdPlanEntity::id,
                )
                val materialDelta = AdSnapshotChangePolicy.compare(
                    combinedMaterials,
                    previousMaterials,
                    AdMaterialEntity::id,
                )
                // When neither delta reports a change, no transaction runs and rowCount stays the
                // same.
                if (planDelta.changed || materialDelta.changed) {
                    database.runInTransaction {
                        // 重读与写入位于同一个事务中；前像已变化时拒绝写入。
                        val currentPreviousPlans = database.adPlanDao()
                            .getByIds(combinedPlanIds, token.shopId)
                            .sortedBy(AdPlanEntity::id)
                        // A failed require throws IllegalArgumentException, which rolls back the
                        // transaction and reaches step's catch as a failure of this group only.
                        require(
                            currentPreviousPlans == previousPlans &&
                                combinedPlanIds
                                    .flatMap { planId -> database.adMaterialDao().getByPlanId(planId, token.shopId) }
                                    .sortedBy(AdMaterialEntity::id) == previousMaterials,
                        ) {
                            "广告关联域在准备后已变化 planIds=$combinedPlanIds"
                        }
                        combinedPlans.forEach { requireOwnership("ad_plan", it.id) }
                        combinedMaterials.forEach {
                            requireOwnership("ad_material", it.id)
                        }
                        // 先删子后删父并逐身份校验。
                        if (materialDelta.changed) database.adMaterialDao().deleteAll(previousMaterials)
                        if (planDelta.changed) {
                            // Only plans missing from the new snapshot are deleted; plans that
                            // still exist are written again by insertAll.
                            database.adPlanDao().deleteAll(
                                previousPlans.filter { previous -> combinedPlans.none { it.id == previous.id } },
                            )
                            database.adPlanDao().insertAll(combinedPlans)
                        }
                        if (materialDelta.changed) database.adMaterialDao().insertAll(combinedMaterials)
                        // A scope switch during the writes throws here, inside the transaction, so
                        // the writes roll back.
                        ShopDataScope.requireUnchanged(token)
                    }
                    // Runs only after runInTransaction has returned without an exception.
                    rowCount += planDelta.rowCount + materialDelta.rowCount
                }
            }
        }
    }

    // 已存在的行必须属于当前门店。
    private fun requireOwnership(table: String, id: Long) {
        // An id with no stored row passes; an existing row fails if its deptId is null or differs
        // from token.shopId.
        database.openHelper.readableDatabase
            .query("SELECT deptId FROM `$table` WHERE id=?", arrayOf<Any?>(id))
            .use { cursor ->
                require(!(cursor.moveToFirst() && (cursor.isNull(0) || cursor.getLong(0) != token.shopId))) {
                    "广告主键属于其它店铺 table=$table id=$id"
                }
            }
    }
}
