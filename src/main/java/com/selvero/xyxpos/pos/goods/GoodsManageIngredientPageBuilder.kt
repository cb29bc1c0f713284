/*
 * Builds the ingredient page of goods management from a cached snapshot, using only its ingredient
 * categories and ingredients. The extension function creates a builder and invokes it with its
 * receiver scope, and the build runs inside CoreFlowTrace.sync.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInfoCacheSnapshot
import com.selvero.xyxpos.core.log.CoreFlowTrace

import kotlinx.coroutines.CoroutineScope

private class GoodsManageIngredientPageBuilder(
    private val snapshot: GoodsInfoCacheSnapshot,
) {
    suspend operator fun invoke(scope: CoroutineScope): GoodsManagePage {
        // Tagged with the ingredient count, so eight ingredients give "count=8".
        return CoreFlowTrace.sync(
            "goods.build.ingredients",
            "count=${snapshot.ingredients.size}",
        ) {
            buildRuntimeIngredientPage(
                categories = snapshot.ingredientCategories,
                ingredients = snapshot.ingredients,
            )
        }
    }
}

/**
 * Builds the ingredient page through [GoodsManageIngredientPageBuilder] as part of the receiver
 * scope.
 */
internal suspend fun CoroutineScope.buildGoodsManageIngredientPage(snapshot: GoodsInfoCacheSnapshot): GoodsManagePage =
    GoodsManageIngredientPageBuilder(snapshot)(this)
