/*
 * Carries a goods unit's id, optional name and optional department id.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsUnitEntity(
    val id: Long,
    val name: String?,
    val deptId: Long?,
)
