package com.selvero.xyxpos.core.data.goods

/**
 * 规格实体。
 */
data class GoodsSpecificationEntity(
    val id: Long,
    val name: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
)
