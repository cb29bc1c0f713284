/*
 * Wraps the specification-link DAO's single-entity delete as a function object, so an instance can
 * be called directly with one entity.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsSpecificationDao

class AssGoodsSpecificationDelete(
    private val dao: AssGoodsSpecificationDao,
) : (AssGoodsSpecificationEntity) -> Unit {
    override fun invoke(entity: AssGoodsSpecificationEntity) {
        dao.delete(entity)
    }
}
