/*
 * Carries one desk entry of an order report; every field is nullable, so readers must check each.
 */
package com.selvero.xyxpos.core.data.order

data class OrderReportDeskRecord(
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val id: Long?,
    val deskId: Long?,
    val dinerNumber: Int?,
    val remark: String?,
    val closeTime: String?,
    val status: Boolean?,
    val deptId: Long?,
)
