/*
 * Carries one balance change for a member at a shop. Every field except shopId and id is nullable,
 * so readers must handle absent values.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberBalanceRecordEntity(
    val shopId: Long,
    val id: Long,
    val memberId: Long?,
    val createBy: String?,
    val createTime: String?,
    val source: String?,
    val payNo: String?,
    val action: String?,
    val type: String?,
    val amount: BigDecimal?,
    val remark: String?,
    val shopName: String?,
    val member: MemUserEntity?,
    val balanceBucket: String? = null
)
