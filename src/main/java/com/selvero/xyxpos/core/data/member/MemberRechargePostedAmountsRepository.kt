/*
 * Looks up the amounts a member recharge was posted with. awaitPostedRechargeAmounts runs the
 * block for payNo, and the block fetches the member's balance records and matches them by shop,
 * member, payNo and amount.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.math.BigDecimal

object MemberRechargePostedAmountsRepository {
    suspend fun load(
        memberId: Long,
        payNo: String,
        amount: BigDecimal,
        token: ShopDataScopeToken
    ): MemberRechargePostedAmounts? {
        ShopDataScope.requireUnchanged(token)
        return awaitPostedRechargeAmounts(payNo) {
            ShopDataScope.requireUnchanged(token)
            val records = MemberRemoteRepository.fetchMemberBalanceList(1, 100, memberId)
            // The token is checked again after the remote fetch, because the shop scope can change
            // while the fetch runs.
            ShopDataScope.requireUnchanged(token)
            resolvePostedRechargeAmounts(
                records = records,
                shopId = token.shopId,
                memberId = memberId,
                payNo = payNo,
                amount = amount
            )
        }
    }
}
