/*
 * Holds one goods category row, where pid refers to the parent's id.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsCategoryEntity(
    val id: Long,
    val pid: Long?,
    val name: String?,
    val status: Boolean?,
    val sort: Int?,
    val level: Int?,
    val deptId: Long?
)
