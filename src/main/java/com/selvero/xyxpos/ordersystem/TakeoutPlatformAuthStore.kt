/*
 * Per-shop session cache for takeout platform authorization, plus a flow of shop ids. A shop id on
 * that flow tells listeners to drop the session cached for that shop.
 */
package com.selvero.xyxpos.ordersystem

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * With extra buffer capacity 16, emitters do not suspend while up to 16 shop ids are waiting for
 * slow subscribers. With no subscribers and no replay, emitted ids are dropped.
 */
private val takeoutPlatformRefreshes = MutableSharedFlow<Long>(extraBufferCapacity = 16)

/**
 * 外卖平台授权刷新的门店 ID；每次发出都使该门店缓存的平台会话失效。
 */
internal val takeoutPlatformRefreshFlow: SharedFlow<Long> = takeoutPlatformRefreshes.asSharedFlow()

/**
 * 外卖平台授权会话缓存，按门店保存。
 *
 * 本树中没有取得外卖平台会话的接口，也没有写入 [sessionCache] 或发出
 * [takeoutPlatformRefreshFlow] 的代码，故缓存始终为空。
 */
internal object TakeoutPlatformAuthStore {
    private val sessionCache = ConcurrentHashMap<Long, String>()

    // Removing a shop that has no cached session does nothing.
    fun invalidateSessionCache(shopId: Long) {
        sessionCache.remove(shopId)
    }
}
