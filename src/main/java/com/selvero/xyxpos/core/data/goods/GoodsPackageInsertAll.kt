/*
 * Wraps the package DAO's bulk insert as a list-taking function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsPackageDao

class GoodsPackageInsertAll(
    private val dao: GoodsPackageDao,
) : (List<GoodsPackageEntity>) -> Unit {
    override fun invoke(entities: List<GoodsPackageEntity>) {
        dao.insertAll(entities)
    }
}
