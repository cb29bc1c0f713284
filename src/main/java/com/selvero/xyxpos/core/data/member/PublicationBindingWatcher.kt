package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

// Cancels the publication job as soon as the shop binding generation no longer matches the token.
internal suspend fun Job.watchPublicationBinding(shopToken: ShopDataScopeToken, paymentId: Long) {
    // Only returns once a differing generation is observed, so an unchanged binding keeps this
    // watcher suspended.
    ShopDataScope.bindingGenerationState.first { generation -> generation != shopToken.generation }
    cancel(CancellationException("会员充值发布绑定已失效 token=$shopToken paymentId=$paymentId"))
}
