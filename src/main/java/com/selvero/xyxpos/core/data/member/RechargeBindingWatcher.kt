package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

// Cancels this job as soon as the shop binding generation no longer matches the token.
internal suspend fun Job.watchRechargeBinding(shopToken: ShopDataScopeToken, paymentId: Long) {
    // Suspends until a generation other than the token's is seen. It never returns while the
    // binding stays unchanged.
    ShopDataScope.bindingGenerationState.first { generation -> generation != shopToken.generation }
    cancel(CancellationException("充值补保存绑定已失效 token=$shopToken paymentId=$paymentId"))
}
