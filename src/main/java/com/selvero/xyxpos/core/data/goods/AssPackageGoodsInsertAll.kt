/*
 * Wraps the package-goods DAO's bulk insert as a list-taking function object that can be passed
 * where such functions are expected.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao

class AssPackageGoodsInsertAll(
    private val dao: AssPackageGoodsDao,
) : (List<AssPackageGoodsEntity>) -> Unit {
    override fun invoke(entities: List<AssPackageGoodsEntity>) {
        dao.insertAll(entities)
    }
}
