/*
 * Records which coordinator an inventory configuration request was sent to, and later checks that
 * the request, shop scope and leadership still hold and that replies match. capture must run
 * first: it reads the current role coordinator token, validates its authority and records the
 * caller's coroutine context. requireCurrent and requireReceived then recheck those captured
 * values and throw on any mismatch.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class InventoryConfigurationOrigin private constructor(
    val database: CoreRoomDatabase,
    private val request: DeviceControlRequestContext,
    private val fence: SyncLeaderFenceToken,
    val authority: GoodsInventoryWriteAuthority.ServingMaster,
    private val execution: CoroutineContext,
) {
    val token: ShopDataScopeToken get() = request.token
    val leader: String get() = authority.leaderSn

    fun requireCurrent() {
        // Throws CancellationException if the capturing coroutine was cancelled, before the source
        // checks run.
        execution.ensureActive()
        requireSourceCurrent()
    }

    fun requireReceived(message: BusinessMessage) {
        // These are identity comparisons, so a reply must arrive through the very manager and
        // database instances captured at request time, not through equal copies.
        require(message.receivedSyncManager === request.manager) { "库存配置回包通信实例已变化" }
        require(message.receivedDatabase === database) { "库存配置回包数据库已变化" }
        require(
            message.receivedShopScopeToken == token &&
                message.shopId == token.shopId
        ) { "库存配置回包店铺绑定已变化" }
        require(message.sourceSn == leader) { "库存配置回包不是请求时的主机" }
        requireSourceCurrent()
    }

    private fun requireSourceCurrent() {
        request.requireCurrent()
        ShopDataScope.requireUnchanged(token)
        // Re-validates the fence captured in capture against the same leader, so a leadership
        // change since capture fails here.
        request.manager.requireValidatedRoleCoordinatorAuthority(fence, leader)
    }

    companion object {
        suspend fun capture(
            database: CoreRoomDatabase,
            request: DeviceControlRequestContext,
        ): InventoryConfigurationOrigin {
            request.requireCurrent()
            val manager = request.manager
            val token = manager.currentRoleCoordinatorToken()
                ?: throw IllegalArgumentException("库存设置主机暂不可用")
            val authority = manager.requireValidatedRoleCoordinatorAuthority(token, token.leaderSn)
            val origin = InventoryConfigurationOrigin(
                database = database,
                request = request,
                fence = token,
                authority = authority,
                execution = currentCoroutineContext(),
            )
            origin.requireCurrent()
            return origin
        }
    }
}
