/*
 * Wraps the practice DAO's bulk insert as a list-taking function object that can be passed where
 * such functions are expected.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.GoodsPracticeDao

class GoodsPracticeInsertAll(
    private val dao: GoodsPracticeDao,
) : (List<GoodsPracticeEntity>) -> Unit {
    override fun invoke(entities: List<GoodsPracticeEntity>) {
        dao.insertAll(entities)
    }
}
