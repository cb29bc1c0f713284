/*
 * Opens a desk either on this device or through the leader device, depending on which side holds
 * order-mutation authority for the bound shop. It first captures the current sync manager and its
 * leader fence token. A validate step then repeatedly rechecks that the caller is still active,
 * the shop binding is still published, and the same manager and fence are still current. The local
 * path passes validate into the desk-opening execution. The remote path sends an OPEN_DESK request
 * to the fence leader, checks that the receipt matches this command, and applies the result to the
 * local database with validate run again.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskCommandCompletion
import com.selvero.xyxpos.core.data.order.DeskOpeningCommand
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.DeskOpeningRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 开台：本机持有权限时在本机执行，远端持有权限时请求主机执行并把回执落到本地库。
 */
internal class DeskOpeningSubmission :
    suspend (
        CoreRoomDatabase,
        DeskOpeningCommand,
        ShopDataScopeToken
    ) -> DeskRecordEntity? {
    /**
     * Returns the opened desk record, or null when a local opening is rejected or the leader
     * reports the command as not committed; a missing manager or fence, or an authority mode other
     * than local or remote, throws instead.
     */
    override suspend fun invoke(
        database: CoreRoomDatabase,
        command: DeskOpeningCommand,
        expectedShopToken: ShopDataScopeToken
    ): DeskRecordEntity? {
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        val manager = OrderSyncTaskService.syncManager
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // This fence is the reference that validate compares against, so a leader change after
        // this point makes every later check fail rather than write under a different leader.
        val fence = manager.currentRoleCoordinatorToken()
            ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
        // Captured once so that validate checks cancellation of this caller's coroutine, wherever
        // the callbacks are run.
        val callerContext = coroutineContext
        val authorityMode = OrderSyncTaskService.resolveOrderMutationAuthority(expectedShopToken)
        if (authorityMode == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            // 校验作为 authorize 回调交给开台执行，与落账在同一次执行中完成。
            return try {
                OrderUtil.executeDeskOpening(
                    database = database,
                    command = command,
                    token = expectedShopToken,
                    validateExecution = {
                        validate(callerContext, expectedShopToken, manager, fence)
                    }
                )
            } catch (_: DeskOpeningRejectedException) {
                // 开台被拒绝时返回 null。
                null
            }
        }
        // Reached only when authority is not local; any mode other than remote fails here.
        if (authorityMode != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
            throw IllegalStateException("MASTER_UNAVAILABLE")
        }

        val payloadJson = command.encode()
        // The request goes to the leaderSn of the fence captured above, with the encoded command
        // as payload.
        val remoteResult = OrderSyncTaskService.requestDeviceControl(
            fence.leaderSn,
            "OPEN_DESK",
            payloadJson,
            OrderSyncTaskService.requireControlRequestContext(
                manager = manager,
                token = expectedShopToken
            )
        )
        // Rechecked after the round trip, because the binding, manager or leader may have changed
        // while waiting for the reply.
        validate(callerContext, expectedShopToken, manager, fence)
        // 远端回执要显式校验命令标识，避免把别的开台结果应用到当前命令。
        check(
            remoteResult.getString("commandId") == command.commandId
                && remoteResult.getLong("recordId") == command.recordId
        )
        // An uncommitted reply returns null without writing anything locally.
        if (remoteResult.getBoolean("committed").not()) {
            return null
        }

        // Applies the leader's result under this command's receipt key, limited to this record and
        // desk; the trailing lambda hands validate to the completion step as well.
        return DeskCommandCompletion.apply(
            database,
            command.encode(),
            DeskOpeningCommands.receiptKey(command),
            setOf(command.recordId),
            setOf(command.deskId),
            command.recordId,
            remoteResult.getJSONObject("result"),
            expectedShopToken
        ) {
            validate(callerContext, expectedShopToken, manager, fence)
        }
    }

    private fun validate(
        callerContext: CoroutineContext,
        expectedShopToken: ShopDataScopeToken,
        manager: MasterSlaveSyncManager,
        fence: SyncLeaderFenceToken
    ) {
        callerContext.ensureActive()
        ShopDataScope.requirePublishedBinding(expectedShopToken)
        // The manager is compared by identity and the fence by equality, so a replaced manager
        // fails even if its token matches.
        check(OrderSyncTaskService.syncManager === manager && manager.currentRoleCoordinatorToken() == fence)
    }

}
