/*
 * Records the sync leader fence token that was current when a shop-settings request started, and
 * keeps checking that it still holds. capture reads that token from the request's manager and
 * keeps the caller's coroutine context. requireCurrent then checks three things: that context is
 * active, the request is still current, and the manager's token still equals the fence.
 * forPublication makes a copy bound to EmptyCoroutineContext, so later checks no longer follow the
 * original caller's cancellation. requireReceived also matches a reply's origin against this
 * snapshot.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

internal class ShopSettingsOrigin private constructor(
    val database: CoreRoomDatabase,
    sourceRequest: DeviceControlRequestContext,
    val fence: SyncLeaderFenceToken,
    private val execution: CoroutineContext,
) {
    /**
     * Wraps the request so its own execution validation also fails once the coordinator token
     * differs from the captured fence.
     */
    val request = sourceRequest.withExecutionValidation {
        check(sourceRequest.manager.currentRoleCoordinatorToken() == fence) {
            "门店配置原主机任期已变化 fence=$fence"
        }
    }

    val token: ShopDataScopeToken get() = request.token
    val leader: String get() = fence.leaderSn

    fun requireCurrent() {
        execution.ensureActive()
        requireSource()
    }

    fun forPublication(): ShopSettingsOrigin {
        requireCurrent()
        return ShopSettingsOrigin(
            database,
            request.forBackgroundPublication(),
            fence,
            EmptyCoroutineContext,
        )
    }

    private fun requireSource() {
        request.requireCurrent()
        check(request.manager.currentRoleCoordinatorToken() == fence) {
            "门店配置原主机任期已变化 token=$token fence=$fence"
        }
    }

    fun requireReceived(message: BusinessMessage) {
        // The manager and database must be the very same instances (===). The shop scope token and
        // shop id must match, and sourceSn must equal the fence's leaderSn.
        require(
            message.receivedSyncManager === request.manager &&
                message.receivedDatabase === database &&
                message.receivedShopScopeToken == token &&
                message.shopId == token.shopId &&
                message.sourceSn == leader,
        ) {
            "门店配置回包来源不匹配 token=$token fence=$fence message=$message"
        }
        requireSource()
    }

    companion object {
        suspend fun capture(
            database: CoreRoomDatabase,
            request: DeviceControlRequestContext,
        ): ShopSettingsOrigin {
            request.requireCurrent()
            // A null coordinator token fails capture with MASTER_UNAVAILABLE instead of building
            // an origin.
            val fence = checkNotNull(request.manager.currentRoleCoordinatorToken()) { "MASTER_UNAVAILABLE" }
            val origin = ShopSettingsOrigin(database, request, fence, currentCoroutineContext())
            origin.requireCurrent()
            return origin
        }
    }
}
