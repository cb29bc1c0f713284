/*
 * Sets a member's email using a verification code. It sends the trimmed email and code with the
 * member id, rechecks the shop scope and parses a boolean result. Only when that result is true
 * does it invalidate the member's profile entry and publish a change.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.blockingGetNetwork

internal suspend fun setMemberEmailDirect(email: String, memberId: Long, code: String): Boolean {
    val storeScope = ShopDataScope.captureToken()
    val normalizedEmail = email.trim()
    val body = CoreRequestBodyFactory.jsonMap(
        "memberId" to memberId,
        "email" to normalizedEmail,
        "code" to code.trim()
    )
    val responseBody = blockingGetNetwork(MemberRemoteRepository.apiService.setMemberEmail(body)).string()
    ShopDataScope.requireUnchanged(storeScope)
    return MemberRemoteRepository.requireMemberBooleanSuccess(
        rawBody = responseBody,
        actionName = "setMemberEmail",
        logSuffix = "memberId=$memberId email=$normalizedEmail"
    ).also { changed ->
        if (changed) {
            // Both follow-up steps use the scope captured before the request, not the current one.
            // They run only when the server reports a change.
            MemberRemoteRepository.invalidateProfile(
                token = storeScope,
                memberId = memberId
            )
            MemberDataChangeSync.publishConfirmedChange(
                token = storeScope,
                memberId = memberId
            )
        }
    }
}
