/*
 * Wraps the practice-link DAO's bulk insert as a list-taking function object that can be passed
 * where such functions are expected.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.generated.dao.AssGoodsPracticeDao

class AssGoodsPracticeInsertAll(
    private val dao: AssGoodsPracticeDao,
) : (List<AssGoodsPracticeEntity>) -> Unit {
    override fun invoke(entities: List<AssGoodsPracticeEntity>) {
        dao.insertAll(entities)
    }
}
