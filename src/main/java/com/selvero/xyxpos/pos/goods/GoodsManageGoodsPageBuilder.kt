/*
 * Assembles the goods-management goods page from a cached goods snapshot plus three association
 * lists for specifications, ingredients and practices. The extension function creates a one-shot
 * builder and invokes it with its receiver scope. The builder runs buildRuntimeGoodsPage inside
 * CoreFlowTrace.sync, tagged with the goods count, and returns the page that block produces.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.log.CoreFlowTrace

import kotlinx.coroutines.CoroutineScope

private class GoodsManageGoodsPageBuilder(
    private val snapshot: GoodsInfoCacheSnapshot,
    private val assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    private val assGoodsIngredients: List<AssGoodsIngredientEntity>,
    private val assGoodsPractices: List<AssGoodsPracticeEntity>,
) {
    suspend operator fun invoke(scope: CoroutineScope): GoodsManagePage {
        // The detail string is built before the block runs, so a snapshot holding 120 goods is
        // tagged "count=120".
        return CoreFlowTrace.sync(
            "goods.build.goods",
            "count=${snapshot.goods.size}",
        ) {
            // Every catalogue list, including packages and the package-goods map, comes from the
            // one snapshot; only the three association lists come from the constructor arguments.
            buildRuntimeGoodsPage(
                categories = snapshot.categories,
                goods = snapshot.goods,
                packages = snapshot.packages,
                packageGoodsByPackageId = snapshot.packageGoodsByPackageId,
                units = snapshot.units,
                specifications = snapshot.specifications,
                ingredients = snapshot.ingredients,
                practices = snapshot.practices,
                assGoodsSpecifications = assGoodsSpecifications,
                assGoodsIngredients = assGoodsIngredients,
                assGoodsPractices = assGoodsPractices,
            )
        }
    }
}

/**
 * Builds the goods page through [GoodsManageGoodsPageBuilder] as part of the receiver scope.
 */
internal suspend fun CoroutineScope.buildGoodsManageGoodsPage(
    snapshot: GoodsInfoCacheSnapshot,
    assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    assGoodsIngredients: List<AssGoodsIngredientEntity>,
    assGoodsPractices: List<AssGoodsPracticeEntity>,
): GoodsManagePage =
    GoodsManageGoodsPageBuilder(snapshot, assGoodsSpecifications, assGoodsIngredients, assGoodsPractices)(this)
