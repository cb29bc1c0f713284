/*
 * Groups the shop scope, shift, staff and session identifiers with the initial amount they apply
 * to.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

data class SettingCashDrawerInitialAmountTarget(
    val shopScope: ShopDataScopeToken,
    val shiftId: String,
    val staffId: Long,
    val loginSessionId: String,
    val initialAmount: BigDecimal
)
