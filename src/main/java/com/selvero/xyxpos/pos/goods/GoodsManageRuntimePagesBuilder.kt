/*
 * Builds the goods-management runtime pages by running four independent builders in the caller's
 * coroutine scope and joining their results into one GoodsManageRuntimePages. The goods,
 * ingredient, practice and per-goods specification-row builders all read the same cache snapshot,
 * and some also read the association lists. The result is stamped with the cache state's revision
 * and the supplied inventory revision.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheState
import com.selvero.xyxpos.core.log.CoreFlowTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.buildGoodsManageRuntimePages(
    goodsCacheState: GoodsInfoCacheState,
    inventoryRevision: Long,
    snapshot: GoodsInfoCacheSnapshot,
    assGoodsSpecifications: List<AssGoodsSpecificationEntity>,
    assGoodsIngredients: List<AssGoodsIngredientEntity>,
    assGoodsPractices: List<AssGoodsPracticeEntity>,
): GoodsManageRuntimePages {
    // Each async starts right away and no builder reads another's output, so all four can run at
    // the same time.
    val goodsDeferred = async { buildGoodsManageGoodsPage(snapshot, assGoodsSpecifications, assGoodsIngredients, assGoodsPractices) }
    val ingredientDeferred = async { buildGoodsManageIngredientPage(snapshot) }
    val practiceDeferred = async {
        // The trace label records the input size, so the cost of a slow build can be set against
        // how much data it had.
        CoreFlowTrace.sync("goods.build.practices", "count=${snapshot.practices.size}") {
            buildRuntimePracticePage(snapshot.practiceCategories, snapshot.practices, assGoodsPractices)
        }
    }
    val specRowsDeferred = async {
        CoreFlowTrace.sync("goods.build.specification_rows", "relations=${assGoodsSpecifications.size}") {
            buildGoodsSpecRowsByGoodsId(assGoodsSpecifications, snapshot.specifications, snapshot.goods)
        }
    }
    // The awaits run in a fixed order, but that only fixes when each result is read; an exception
    // thrown inside a builder is rethrown at its await.
    val goods = goodsDeferred.await()
    val ingredients = ingredientDeferred.await()
    val practices = practiceDeferred.await()
    val specRowsByGoodsId = specRowsDeferred.await()
    // Both revisions are copied into the pages so that later code can compare them with current
    // values.
    return GoodsManageRuntimePages(
            goods = goods,
            ingredient = ingredients,
            practice = practices,
            goodsSpecRowsByGoodsId = specRowsByGoodsId,
            goodsRevision = goodsCacheState.revision,
            inventoryRevision = inventoryRevision,
    )
}
