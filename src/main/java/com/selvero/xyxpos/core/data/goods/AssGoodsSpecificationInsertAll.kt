/*
 * Wraps the specification-link DAO's bulk insert as a list-taking function object, so an instance
 * can be called directly with the entity list.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao

class AssGoodsSpecificationInsertAll(
    private val dao: AssGoodsSpecificationDao,
) : (List<AssGoodsSpecificationEntity>) -> Unit {
    override fun invoke(entities: List<AssGoodsSpecificationEntity>) {
        dao.insertAll(entities)
    }
}
