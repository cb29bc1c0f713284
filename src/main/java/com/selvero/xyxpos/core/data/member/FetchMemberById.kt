/*
 * Loads one member by ID for the shop captured at the start, running the profile and balance
 * requests in parallel within the caller's scope. Each result is awaited and followed by a shop
 * token recheck, then the profile is parsed, cached and returned with the balance details
 * attached.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 中文说明：抓取会员档案数据并解析为领域模型。
 */
internal suspend fun CoroutineScope.fetchMemberByIdDirect(memberId: Long): MemUserEntity? {
    val shopToken = ShopDataScope.captureToken()
    val shopId = shopToken.shopId
    val memberTextDeferred = async { memberByIdText(shopToken, memberId) }
    val balanceDeferred = async { memberBalance(shopToken, memberId) }
    val memberText = memberTextDeferred.await()
    ShopDataScope.requireUnchanged(shopToken)
    val response = CoreResponseBodyParser.requireSuccess(memberText)
    val baseMember = with(MemberRemoteRepository) { response.body.findMemberObject() }
        ?.let { with(MemberRemoteRepository) { it.toMemUserEntity(shopId) } }
    val balanceDetails = balanceDeferred.await()
    ShopDataScope.requireUnchanged(shopToken)
    if (baseMember == null) return null
    // The cache stores the member without balance details, and the token was already rechecked
    // even when no member was found.
    MemberRemoteRepository.memberProfileRequests.put(shopId, memberId, baseMember)
    return baseMember.withBalanceDetails(balanceDetails)
}
