/*
 * Describes one recharge rule: a type, a standard amount and a presented value, an enabled flag,
 * and a remark; only the id and the department id are required.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemRechargeSettingEntity(
    val id: Long,
    val type: String?,           // 类型
    val standards: BigDecimal?,  // 充值标准
    val value: BigDecimal?,      // 赠送值
    val status: Boolean?,        // 是否启用
    val remark: String?,
    val deptId: Long,
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
)
