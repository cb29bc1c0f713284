/*
 * Wraps the practice-category DAO's bulk insert as a list-taking function object, so an instance
 * can be called directly with the entity list.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeCategoryDao

class GoodsPracticeCategoryInsertAll(
    private val dao: GoodsPracticeCategoryDao,
) : (List<GoodsPracticeCategoryEntity>) -> Unit {
    override fun invoke(entities: List<GoodsPracticeCategoryEntity>) {
        dao.insertAll(entities)
    }
}
