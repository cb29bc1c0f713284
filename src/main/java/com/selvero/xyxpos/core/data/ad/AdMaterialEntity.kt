/*
 * Holds one advertisement material row: only id is required, and every other column is nullable,
 * with times kept as strings and status as a nullable Boolean.
 */
package com.selvero.xyxpos.core.data.ad

data class AdMaterialEntity(
    val id: Long,
    val planId: Long?,
    val name: String?,
    val type: String?,
    val url: String?,
    val thumbnailUrl: String?,
    val duration: Int?,
    val linkType: String?,
    val linkUrl: String?,
    val linkParam: String?,
    val sortOrder: Int?,
    val status: Boolean?,
    val deptId: Long?,
    val positionCode: String?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?
)
