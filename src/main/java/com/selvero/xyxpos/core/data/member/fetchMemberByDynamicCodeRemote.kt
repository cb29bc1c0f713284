/*
 * Looks up a member for the current shop by a scanned dynamic code. A blank code returns null
 * without any network call. The reply's data object becomes a member entity.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText

internal suspend fun fetchMemberByDynamicCodeRemote(dynamicCode: String): MemUserEntity? {
    val qrCode = dynamicCode.trim()
    if (qrCode.isBlank()) {
        return null
    }
    val requestShopScope = ShopDataScope.captureToken()
    val shopId = requestShopScope.shopId
    val responseText = MemberRemoteRepository.apiService.getMemberByDynamicCode(qrCode).awaitNetworkText()
    // The shop scope is rechecked before the reply is parsed or the shop id is used.
    ShopDataScope.requireUnchanged(requestShopScope)
    val envelope = CoreResponseBodyParser.requireSuccess(responseText)
    val member = envelope.body.getJSONObject("data")
        ?.let { data -> with(MemberRemoteRepository) { data.toMemUserEntity(shopId) } }
    // Only members with a positive id are put into memberProfileRequests, keyed by shop id and
    // member id.
    if (member != null && member.id > 0L) {
        MemberRemoteRepository.memberProfileRequests.put(shopId, member.id, member)
    }
    // Only the code's length is logged, never the code itself.
    CoreLogger.i(
        "mMember",
        "会员动态码查询返回 code=${envelope.code} ok=${envelope.ok} success=${envelope.success} dynamicCodeLength=${qrCode.length} memberId=${member?.id}"
    )
    return member
}
