/*
 * Carries one detail row of a synced order, linked by orderId; only id and orderId are non-null,
 * so every other field may be absent.
 */
package com.selvero.xyxpos.sync.order

data class OrderSyncDetail(
    val id: Long,
    val orderId: Long,
    val sourceSn: String?,
    val source: String?,
    val lotNum: Int?,
    val lotTime: String?,
    val action: String?,
    val remark: String?,
    val approveStatus: String?,
    val auditName: String?,
    val auditTime: String?,
    val deptId: Long?,
    val createBy: String?,
    val updateBy: String?,
    val createTime: String?,
    val updateTime: String?,
)
