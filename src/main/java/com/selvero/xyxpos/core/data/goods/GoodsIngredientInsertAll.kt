/*
 * Wraps the ingredient DAO's bulk insert as a list-taking function object that can be passed where
 * such functions are expected.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsIngredientDao

class GoodsIngredientInsertAll(
    private val dao: GoodsIngredientDao,
) : (List<GoodsIngredientEntity>) -> Unit {
    override fun invoke(entities: List<GoodsIngredientEntity>) {
        dao.insertAll(entities)
    }
}
