/*
 * Loads one member's profile for the current shop through memberProfileRequests, passing it the
 * shop and member ids and a network fetch to run.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun fetchMemberProfileByIdDirect(memberId: Long): MemUserEntity? {
    val shopId = ShopDataScope.requireCurrentShopId()
    return MemberRemoteRepository.memberProfileRequests.load(shopId, memberId) {
        MemberRemoteRepository.fetchMemberProfileByIdFromNetwork(
            memberId = memberId,
            shopId = shopId
        )
    }
}
