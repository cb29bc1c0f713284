/*
 * Wraps the goods-info DAO's bulk insert as a list-taking function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsInfoDao

class GoodsInfoInsertAll(
    private val dao: GoodsInfoDao,
) : (List<GoodsInfoEntity>) -> Unit {
    override fun invoke(entities: List<GoodsInfoEntity>) {
        dao.insertAll(entities)
    }
}
