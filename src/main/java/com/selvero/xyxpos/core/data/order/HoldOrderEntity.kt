/*
 * Row data for a held order, where every field except id may be null.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.annotation.JSONField
import java.math.BigDecimal

/**
 * isDeleted and deletedAt are left out of fastjson output through their getters, and they default
 * to false and 0, so a row built without them reads as live.
 */
data class HoldOrderEntity(
    val id: Long,                          // 搁置订单ID
    val deptId: Long?,                     // 所属门店ID
    val orderType: String?,                // 单据类型
    val tableName: String?,                // 桌台名称
    val waiterName: String?,               // 开台员工
    val totalAmount: BigDecimal?,          // 总金额
    val itemCount: Int?,                   // 搁置订单项数量
    val remark: String?,                   // 开台备注
    val createTime: String?,               // 开台时间
    @get:JSONField(serialize = false)
    val isDeleted: Boolean = false,        // 本地软删除
    @get:JSONField(serialize = false)
    val deletedAt: Long = 0L               // 删除时间戳
)
