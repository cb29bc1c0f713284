package com.selvero.xyxpos.core.data.shop

/**
 * 商铺基础信息。
 */
data class ShopInfoEntity(
    val id: Long,
    val name: String?,
    val currencyId: Long?,
    val currencyPoint: Int?,
    val currencyCalculation: String?,
    val locationId: Long?,
    val address: String?,
    val businessStatus: Boolean?,
    val businessTime: String?,
    val controlPassword: String?,
    val startDate: String?,
    val endDate: String?,
    val status: Boolean?,
    val delFlag: String?,
    val logo: String?,
    val number: String?,
    val code: String?,
    val taxNumPrefix: String?,
    val timeZone: String?,
    val productTax: Boolean?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    val updateBy: String?,
    val updateTime: String?,
    val managePassword: String?,
    val sysUser: String?,
    val currencyType: ShopCurrencyType?,
    val currencyFormat: String? = null,
)
