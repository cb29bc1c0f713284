/*
 * Asks the server to email a code and waits for the reply without suspending. It then checks the
 * shop scope and reads a boolean success from the body.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.blockingGetNetwork

fun requestMemberEmailCodeDirect(email: String, codeType: String): Boolean {
    val storeScope = ShopDataScope.requireCurrentShopId()
    val normalizedEmail = email.trim()
    // A blank code type falls back to "UPDATE", so "  " sends "UPDATE".
    val normalizedCodeType = codeType.trim().ifBlank { "UPDATE" }
    val body = blockingGetNetwork(
        MemberRemoteRepository.apiService.getEmailCode(
            codeType = normalizedCodeType,
            email = normalizedEmail
        )
    ).string()
    ShopDataScope.requireUnchanged(storeScope)
    return MemberRemoteRepository.requireMemberBooleanSuccess(
        rawBody = body,
        actionName = "getEmailCode",
        logSuffix = "email=$normalizedEmail codeType=$normalizedCodeType"
    )
}
