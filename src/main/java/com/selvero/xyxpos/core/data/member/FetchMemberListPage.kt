/*
 * Fetches one page of members for the current shop, rechecks the captured shop scope before
 * parsing the reply, and maps each JSON entry to a member entity.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText

internal suspend fun fetchMemberListPage(current: Int, size: Int, keyword: String?): List<MemUserEntity> {
    val storeScope = ShopDataScope.captureToken()
    val shopId = storeScope.shopId
    // Page and size are clamped to at least 1, so 0 becomes 1. A null or whitespace-only keyword
    // is sent as null, and any other keyword is trimmed.
    val response = MemberRemoteRepository.apiService.getMemberList(
        shopId = shopId,
        current = current.coerceAtLeast(1),
        size = size.coerceAtLeast(1),
        keyword = keyword?.trim()?.takeIf { it.isNotBlank() }
    ).awaitNetworkText()
    ShopDataScope.requireUnchanged(storeScope)
    val result = CoreResponseBodyParser.requireSuccess(response)
    val arr = with(MemberRemoteRepository) { result.body.findMemberArray() }
    // Entries that come back null are skipped, so the logged count can be lower than the array
    // length.
    val users = (0 until arr.size).mapNotNull { i ->
        arr.getJSONObject(i)?.let { with(MemberRemoteRepository) { it.toMemUserEntity(shopId) } }
    }
    CoreLogger.i(
        "mMember",
        "会员列表返回 shopId=$shopId code=${result.code} ok=${result.ok} success=${result.success} " +
            "current=$current size=$size hasKeyword=${!keyword.isNullOrBlank()} count=${users.size}"
    )
    return users
}
