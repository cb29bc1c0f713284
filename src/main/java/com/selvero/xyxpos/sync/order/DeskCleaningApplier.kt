/*
 * Runs a desk-cleaning command either on this device or through the current leader device,
 * depending on the order mutation authority resolved for the shop scope token. The remote path
 * first captures the sync manager and its role token. It then sends a CLEAN_DESK request and
 * checks that scope, manager and role are unchanged. Only after those checks does it apply the
 * returned body through DeskCleaningCommands.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun CoreRoomDatabase.deskCleaningApplier(
    command: DeskCleaningCommand,
    token: ShopDataScopeToken
) {
    ShopDataScope.requireUnchanged(token)
    // A missing sync manager or role token throws IllegalArgumentException with
    // MASTER_UNAVAILABLE.
    val manager = OrderSyncTaskService.syncManager ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val roleToken = manager.currentRoleCoordinatorToken() ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    val result = when (OrderSyncTaskService.resolveOrderMutationAuthority(token)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY -> {
            OrderSyncTaskService.executeDeskCleaning(this, command, token)
            // The local path returns here, so the post-request checks and the result application
            // below run only for the remote path.
            return
        }
        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
            val requestContext = OrderSyncTaskService.requireControlRequestContext(
                manager = manager,
                token = token
            )
            OrderSyncTaskService.requestDeviceControl(
                masterSn = roleToken.leaderSn,
                action = "CLEAN_DESK",
                body = command.encode(),
                context = requestContext
            )
        }
        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
    ShopDataScope.requireUnchanged(token)
    // The identity comparison catches a replaced manager, and a different role token means
    // leadership moved while the request was in flight; either case makes check throw
    // IllegalStateException.
    check(
        OrderSyncTaskService.syncManager === manager &&
            manager.currentRoleCoordinatorToken() == roleToken
    )
    // optBoolean yields false when the key is absent, so only an explicit true aborts.
    if (result.optBoolean("recordChanged")) throw DeskCleaningRecordChangedException()
    val context = currentCoroutineContext()
    DeskCleaningCommands.applyResult(
        db = this,
        command = command,
        body = result,
        token = token
    ) {
        context.ensureActive()
        ShopDataScope.requirePublishedBinding(token)
    }
}
