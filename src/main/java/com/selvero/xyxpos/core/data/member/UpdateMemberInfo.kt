/*
 * Sends a member's changed fields to the server, rechecks the shop scope and requires a boolean
 * success. It then logs the result, clears the member's profile request entry and publishes a
 * confirmed change.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork

internal suspend fun updateMemberInfoDirect(changedFields: Map<String, Any?>, memberId: Long) {
    // An empty map returns early, with no request, invalidation or change event.
    if (changedFields.isEmpty()) return
    val storeScope = ShopDataScope.captureToken()
    val shopId = storeScope.shopId
    // The id is added after the fields, so it overrides any "id" entry. Null values are then
    // removed, so {name=A, note=null} sends only name and id.
    val body = CoreRequestBodyFactory.json((changedFields + ("id" to memberId)).filterValues { it != null })
    val responseBody = blockingGetNetwork(MemberRemoteRepository.apiService.updateMemberInfo(body)).string()
    ShopDataScope.requireUnchanged(storeScope)
    val result = CoreResponseBodyParser.requireBooleanSuccess(responseBody)
    CoreLogger.i(
        "mMember",
        "修改会员返回 memberId=$memberId fields=${changedFields.keys} " +
            "code=${result.code} ok=${result.ok} success=${result.success} msg=${result.msg}"
    )
    MemberRemoteRepository.memberProfileRequests.invalidate(shopId, memberId)
    MemberDataChangeSync.publishConfirmedChange(
        token = storeScope,
        memberId = memberId
    )
}
