/*
 * Wraps the specification DAO's bulk insert as a list-taking function object, so an instance can
 * be called directly with the entity list.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsSpecificationDao

class GoodsSpecificationInsertAll(
    private val dao: GoodsSpecificationDao,
) : (List<GoodsSpecificationEntity>) -> Unit {
    override fun invoke(entities: List<GoodsSpecificationEntity>) {
        dao.insertAll(entities)
    }
}
