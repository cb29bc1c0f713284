/*
 * Requests recovery of a single order through a recover function held in a volatile field.
 * Recovery is only attempted while the shop's mutation authority mode is REMOTE_AUTHORITY;
 * otherwise false is returned. request captures the current shop scope token and database, and
 * requestFromSource repeats the scope and cancellation checks on the IO dispatcher around each
 * step.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object OrderRecoveryCommands {

    @Volatile
    var recover: (suspend (CoreRoomDatabase, Long, ShopDataScopeToken) -> Boolean)? = null

    @Volatile
    var captureTerminalRefresh: ((CoreRoomDatabase, ShopDataScopeToken) -> OrderTerminalRefreshSource)? = null

    suspend fun request(orderId: Long): Boolean {
        require(orderId > 0L) { "订单恢复缺少有效订单编号" }
        val token = ShopDataScope.captureToken()
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) !=
            OrderMutationAuthorityMode.REMOTE_AUTHORITY
        ) {
            return false
        }
        return requestFromSource(CoreDatabaseManager.database, orderId, token)
    }

    suspend fun requestFromSource(
        database: CoreRoomDatabase,
        orderId: Long,
        token: ShopDataScopeToken,
        validateSource: () -> Unit = {},
    ): Boolean {
        require(orderId > 0L) { "订单恢复缺少有效订单编号" }
        // Captured before withContext so validate keeps checking the caller's own job for
        // cancellation.
        val execution = coroutineContext
        // Ensures the caller is still active and the shop scope and source are still valid.
        fun validate(execution: CoroutineContext) {
            execution.ensureActive()
            ShopDataScope.requirePublishedBinding(token)
            validateSource()
        }
        validate(execution)
        return withContext(Dispatchers.IO) {
            // Validation repeats after the dispatcher switch, after resolving the authority and
            // after recovery, so a shop switch or cancellation in between throws instead of
            // returning a stale result.
            validate(execution)
            val mode = OrderSyncBridge.resolveOrderMutationAuthority(token)
            validate(execution)
            if (mode != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                return@withContext false
            }
            // A missing recover function throws IllegalStateException rather than returning false.
            val recoverCommand = checkNotNull(recover) { "订单恢复通道尚未初始化" }
            val result = recoverCommand(database, orderId, token)
            validate(execution)
            result
        }
    }
}
