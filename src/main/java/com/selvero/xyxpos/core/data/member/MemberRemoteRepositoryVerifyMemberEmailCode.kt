/*
 * Sends the trimmed email, code and code type to the email-code check, reads the raw response body
 * as text and parses it into a Boolean, logging only the code type and the result, never the email
 * or code.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.blockingGetNetwork

/** 校验会员邮箱验证码，codeType 为空时按 LOGIN 处理；请求前后门店不得切换。 */
internal suspend fun MemberRemoteRepository.verifyMemberEmailCodeDirect(
    email: String,
    code: String,
    codeType: String
): Boolean {
    val scopeShopId = ShopDataScope.requireCurrentShopId()
    val normalizedEmail = email.trim()
    val normalizedCode = code.trim()
    val normalizedCodeType = codeType.trim().ifBlank { "LOGIN" }
    val responseBody = apiService.checkEmailCode(
        codeType = normalizedCodeType,
        email = normalizedEmail,
        code = normalizedCode
    ).blockingGetNetwork().string()
    // Runs after the blocking call returns and before parsing, so the shop check covers the whole
    // request.
    ShopDataScope.requireUnchanged(scopeShopId)
    return parseMemberEmailCodeVerification(responseBody).also { verified ->
        CoreLogger.i("mMember", "会员邮箱验证码校验完成 codeType=$normalizedCodeType verified=$verified")
    }
}
