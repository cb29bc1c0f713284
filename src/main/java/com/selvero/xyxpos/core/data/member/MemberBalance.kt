/*
 * Fetches a member's balance details, checking the shop token before and after the request. Any
 * failure other than cancellation is logged and becomes null, so the by-ID fetch can still return
 * a member without a balance.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.awaitNetworkText
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * 中文说明：查询会员拆分余额，失败时记录日志并返回 null，取消异常继续抛出。
 */
internal suspend fun CoroutineScope.memberBalance(shopToken: ShopDataScopeToken, memberId: Long): MemBalanceEntity? {
    return runCatching {
        coroutineContext.ensureActive()
        ShopDataScope.requireUnchanged(shopToken)
        val text = awaitNetworkText(MemberRemoteRepository.apiService.getMemberBalanceDetails(memberId))
        ShopDataScope.requireUnchanged(shopToken)
        val response = CoreResponseBodyParser.requireSuccess(text)
        response.body.toMemberBalanceDetails(memberId)
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("mMember", "查询会员拆分余额失败 memberId=$memberId", throwable)
    }.getOrNull()
}
