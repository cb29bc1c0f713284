/*
 * Holds one member recharge record as stored locally, with every field except the ids, memberId
 * and amount optional.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemberRechargeRecordEntity(
    val id: Long,
    val deptId: Long?,
    val memberId: Long,
    val staffId: Long?,
    val staffName: String?,
    val amount: BigDecimal,
    val payTypeCode: String?,
    val payTypeName: String?,
    val paymentMethodId: Long?,
    val payChannelId: Long?,
    val payNo: String?,
    val createTime: String?,
    val handoverId: Long? = null
)
