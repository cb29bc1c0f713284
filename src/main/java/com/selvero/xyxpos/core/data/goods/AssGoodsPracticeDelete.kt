/*
 * Wraps the practice-link DAO's single-entity delete as a function object, so an instance can be
 * called directly.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao

class AssGoodsPracticeDelete(
    private val dao: AssGoodsPracticeDao,
) : (AssGoodsPracticeEntity) -> Unit {
    override fun invoke(entity: AssGoodsPracticeEntity) {
        dao.delete(entity)
    }
}
