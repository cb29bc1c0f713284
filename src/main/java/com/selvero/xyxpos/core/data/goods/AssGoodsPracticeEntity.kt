/*
 * Immutable record tying one goodsId to one practiceId, with nullable createBy and createTime
 * strings.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsPracticeEntity(
    val id: Long,
    val deptId: Long,
    val goodsId: Long,
    val practiceId: Long,
    val createBy: String?,
    val createTime: String?
)
