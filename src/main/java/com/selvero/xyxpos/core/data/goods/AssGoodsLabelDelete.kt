/*
 * Wraps the label-link DAO's single-entity delete as a function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao

class AssGoodsLabelDelete(
    private val dao: AssGoodsLabelDao,
) : (AssGoodsLabelEntity) -> Unit {
    override fun invoke(entity: AssGoodsLabelEntity) {
        dao.delete(entity)
    }
}
