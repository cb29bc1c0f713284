/*
 * Plain data record for one currency type; every field is nullable.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopCurrencyType(
    val createBy: String?,
    val createTime: String?,
    val id: Long?,
    val countryId: Long?,
    val name: String?,
    val originCurrency: String?,
    val standardCurrency: String?,
    val chineseName: String?,
)
