/*
 * Wraps the package-goods DAO's single-entity delete as a function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssPackageGoodsDao

class AssPackageGoodsDelete(
    private val dao: AssPackageGoodsDao,
) : (AssPackageGoodsEntity) -> Unit {
    override fun invoke(entity: AssPackageGoodsEntity) {
        dao.delete(entity)
    }
}
