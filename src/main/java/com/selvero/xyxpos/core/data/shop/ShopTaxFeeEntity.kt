/*
 * Holds one shop tax or fee record as an immutable value; every field except id may be null, and
 * labelInfoList stays a single string.
 */
package com.selvero.xyxpos.core.data.shop

import java.math.BigDecimal

data class ShopTaxFeeEntity(
    val id: Long,
    val status: Boolean?,
    val name: String?,
    val paymentMethod: String?,
    val rate: BigDecimal?,
    val serviceTaxable: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val labelInfoList: String?,
    val amount: BigDecimal?,
)
