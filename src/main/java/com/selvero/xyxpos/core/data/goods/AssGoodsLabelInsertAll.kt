/*
 * Wraps the label-link DAO's bulk insert as a list-taking function object that can be passed where
 * such functions are expected.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsLabelDao

class AssGoodsLabelInsertAll(
    private val dao: AssGoodsLabelDao,
) : (List<AssGoodsLabelEntity>) -> Unit {
    override fun invoke(entities: List<AssGoodsLabelEntity>) {
        dao.insertAll(entities)
    }
}
