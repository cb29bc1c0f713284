/*
 * Looks up one member by trimmed keyword for the current shop, rechecks the shop token after the
 * request, parses the response, caches profiles with a positive ID and logs the outcome.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.CoreResponseBodyParser

/**
 * 中文说明：抓取会员档案数据并解析为领域模型。
 */
internal suspend fun fetchMemberByKeywordDirect(keyword: String): MemUserEntity? {
    val key = keyword.trim()
    // A blank or whitespace-only keyword returns null without sending any request.
    if (key.isBlank()) return null
    val shopToken = ShopDataScope.captureToken()
    val shopId = shopToken.shopId
    // The same trimmed key fills all three query arguments.
    val response = awaitNetworkText(MemberRemoteRepository.apiService.getMemberPrecise(shopId, key, key, key))
    ShopDataScope.requireUnchanged(shopToken)
    val coreResponse = CoreResponseBodyParser.requireSuccess(response)
    val member = with(MemberRemoteRepository) { coreResponse.body.findMemberObject() }
        ?.let { with(MemberRemoteRepository) { it.toMemUserEntity(shopId) } }
    // 仅缓存有效会员 ID 的档案
    member?.id?.takeIf { it > 0 }?.let { memberId ->
        MemberRemoteRepository.memberProfileRequests.put(shopId, memberId, member)
    }
    // Only the keyword's length is logged, never its text.
    CoreLogger.i("mMember", "会员精确查询返回 shopId=$shopId code=${coreResponse.code} ok=${coreResponse.ok} success=${coreResponse.success} keywordLength=${key.length} memberId=${member?.id}")
    return member
}
