/*
 * Bundles everything one member recharge needs: the database, the shop scope token, the member's
 * dialog state, the amount, the payment label and whether to print.
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.member.MemberRechargeDialogUiState
import java.math.BigDecimal

data class MemberRechargeOrigin(
    val database: CoreRoomDatabase,
    val token: ShopDataScopeToken,
    val member: MemberRechargeDialogUiState,
    val amount: BigDecimal,
    val paymentLabel: String,
    val shouldPrint: Boolean,
)
