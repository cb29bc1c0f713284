/*
 * Holds one ad plan record: its position and terminal, play type and daily start and end times,
 * status and publish flags, owning shop, and audit fields.
 */
package com.selvero.xyxpos.core.data.ad

data class AdPlanEntity(
    val id: Long,

    val positionCode: String?,

    val positionName: String?,

    val terminalType: String?,

    val targetSrc: String?,

    val planName: String?,

    val planCode: String?,

    val coverUrl: String?,

    val playType: String?,

    val playStartTime: String?,

    val playEndTime: String?,

    val status: Boolean?,

    val deptId: Long?,

    val publish: Boolean?,

    val materialCount: Long?,

    val createBy: String?,

    val createTime: String?,

    val updateBy: String?,

    val updateTime: String?
)
