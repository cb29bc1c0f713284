/*
 * Sends the by-ID profile request after confirming the coroutine is active and the shop token
 * unchanged, and returns the unparsed text for the caller to parse.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 中文说明：请求会员档案并返回原始响应文本。
 */
internal suspend fun CoroutineScope.memberByIdText(shopToken: ShopDataScopeToken, memberId: Long): String {
    coroutineContext.ensureActive()
    ShopDataScope.requireUnchanged(shopToken)
    return awaitNetworkText(MemberRemoteRepository.apiService.getMemberById(memberId))
}
