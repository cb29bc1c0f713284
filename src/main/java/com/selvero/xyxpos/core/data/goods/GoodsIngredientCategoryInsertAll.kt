/*
 * Wraps the ingredient-category DAO's bulk insert as a list-taking function object, so an instance
 * can be called directly with the entity list.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientCategoryDao

class GoodsIngredientCategoryInsertAll(
    private val dao: GoodsIngredientCategoryDao,
) : (List<GoodsIngredientCategoryEntity>) -> Unit {
    override fun invoke(entities: List<GoodsIngredientCategoryEntity>) {
        dao.insertAll(entities)
    }
}
