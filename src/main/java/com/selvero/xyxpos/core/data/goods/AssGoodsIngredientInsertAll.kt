/*
 * Wraps the ingredient-link DAO's bulk insert as a list-taking function object, so an instance can
 * be called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao

class AssGoodsIngredientInsertAll(
    private val dao: AssGoodsIngredientDao,
) : (List<AssGoodsIngredientEntity>) -> Unit {
    override fun invoke(entities: List<AssGoodsIngredientEntity>) {
        dao.insertAll(entities)
    }
}
