/*
 * Posts the member id and trimmed password as a JSON body to the password check and turns the raw
 * response into a Boolean through requireMemberActionSuccess.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.blockingGetNetwork

/** 会员密码校验，请求前后确认当前门店未切换。 */
internal suspend fun MemberRemoteRepository.verifyMemberPasswordDirect(
    memberId: Long,
    password: String
): Boolean {
    val scopeShopId = ShopDataScope.requireCurrentShopId()
    val body = CoreRequestBodyFactory.jsonMap(
        "memberId" to memberId,
        "password" to password.trim()
    )
    val responseBody = apiService.checkMemberPassword(body).blockingGetNetwork().string()
    // Runs before the response is judged, so the shop check spans the whole network call.
    ShopDataScope.requireUnchanged(scopeShopId)
    return requireMemberActionSuccess(
        rawBody = responseBody,
        actionName = "checkMemberPassword",
        logSuffix = "memberId=$memberId"
    )
}
