/*
 * Immutable record tying one goodsId to one labelId; labelName defaults to null.
 */
package com.selvero.xyxpos.core.data.goods

data class AssGoodsLabelEntity(
    val deptId: Long,
    val goodsId: Long,
    val labelId: Long,
    val labelName: String? = null
)
