/*
 * Holds one member promotion rule row: a standards amount, a value, a status flag, a remark, audit
 * fields and a department id.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberPromotionEntity(
    val id: Long,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val type: String?,
    val standards: BigDecimal,
    val value: BigDecimal,
    val status: Boolean,
    val remark: String?,
    val deptId: Long?
)
