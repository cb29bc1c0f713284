/*
 * Holds one member's balance record: money and presented amounts as nullable decimals, points as a
 * nullable count, a version number, and creation and update audit strings.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemBalanceEntity(
    val id: Long,
    val money: BigDecimal?,      // 余额
    val presented: BigDecimal?,  // 赠送金额
    val points: Long?,           // 积分
    val version: Int?,           // 版本号
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
)
