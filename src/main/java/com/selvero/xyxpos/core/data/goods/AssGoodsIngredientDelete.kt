/*
 * Wraps the ingredient-link DAO's single-entity delete as a function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsIngredientDao

class AssGoodsIngredientDelete(
    private val dao: AssGoodsIngredientDao,
) : (AssGoodsIngredientEntity) -> Unit {
    override fun invoke(entity: AssGoodsIngredientEntity) {
        dao.delete(entity)
    }
}
