/*
 * Finds the terminal lifecycle status of an order after refreshing it, either from a backend
 * recovery source or by recovering a snapshot through the device control request. After a snapshot
 * recovery, whether it succeeded or not, the request must still be current and the role
 * coordinator token must equal the given fence, otherwise it throws MASTER_CHANGED. It returns
 * null when no terminal status can be established.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderVoidStore
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.recoverOrderSnapshot
import com.selvero.xyxpos.sync.order.OrderSyncTaskService.refreshTerminalOnMaster

internal suspend fun captureTerminalOrderRefresh(
    validate: () -> Unit,
    source: BackendOrderRecoverySource?,
    database: CoreRoomDatabase,
    request: DeviceControlRequestContext,
    fence: SyncLeaderFenceToken?,
    token: ShopDataScopeToken,
    orderId: Long
): OrderLifecycleStatus? {
    validate()
    if (source != null) {
        return refreshTerminalOnMaster(database, orderId, source)
    }
    // A failed recovery still runs the fence check, so a role change surfaces as MASTER_CHANGED
    // instead of being hidden behind a plain null.
    if (!recoverOrderSnapshot(database, orderId, request, "ORDER_TERMINAL_REFRESH")) {
        request.requireCurrent()
        if (request.manager.currentRoleCoordinatorToken() != fence) {
            throw IllegalStateException("MASTER_CHANGED")
        }
        return null
    }
    request.requireCurrent()
    if (request.manager.currentRoleCoordinatorToken() != fence) {
        throw IllegalStateException("MASTER_CHANGED")
    }
    // A stored status counts only if it is terminal; a missing row, an unparsed value or a
    // non-terminal status falls back to VOID, but only when OrderVoidStore reports the order
    // deleted, and otherwise to null.
    return database.orderInfoDao()
        .getByIdForShop(orderId, token.shopId)
        ?.orderStatus
        ?.let { OrderLifecycleStatus.fromStorageValue(it) }
        ?.takeIf { it.isTerminal() }
        ?: OrderLifecycleStatus.VOID.takeIf {
            OrderVoidStore.isDeleted(database, token.shopId, orderId)
        }
}
