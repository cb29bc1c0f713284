/*
 * Runs a desk editing command either locally or by asking the leader device, depending on the
 * shop's mutation authority. The sync manager, leader fence token and calling coroutine context
 * are captured once at the start. Every later validate call compares against these captured
 * values, so cancellation, an unpublished binding or a leader change aborts the work. The local
 * path passes validate to OrderUtil.executeDeskEditing as a callback. The remote path checks that
 * the reply matches the command, then DeskCommandCompletion applies the returned result locally.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskCommandCompletion
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.DeskEditingRejectedException
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailure
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailureReason
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun executeDeskEditingCommand(
    database: CoreRoomDatabase,
    command: DeskEditingCommand,
    token: ShopDataScopeToken,
): DeskRecordEntity? {
    // Rejects an unpublished binding before any manager lookup or remote request is made.
    ShopDataScope.requirePublishedBinding(token)
    val manager = OrderSyncTaskService.syncManager
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // A missing manager and a missing coordinator token both surface as the same
    // MASTER_UNAVAILABLE error.
    val coordinatorToken = manager.currentRoleCoordinatorToken()
        ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")
    // Captured once so that later validate calls check this call's own job for cancellation.
    val executionContext = coroutineContext
    return when (OrderSyncTaskService.resolveOrderMutationAuthority(token)) {
        OrderMutationAuthorityMode.LOCAL_AUTHORITY -> try {
            OrderUtil.executeDeskEditing(
                database = database,
                command = command,
                token = token,
                validateExecution = { validate(executionContext, token, manager, coordinatorToken) },
            )
        } catch (_: DeskEditingRejectedException) {
            // A rejection from the local executor reaches the caller as a null record, not an
            // exception.
            null
        }

        OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
            val response = OrderSyncTaskService.requestDeviceControl(
                masterSn = coordinatorToken.leaderSn,
                action = "EDIT_DESK",
                body = command.encode(),
                context = OrderSyncTaskService.requireControlRequestContext(manager, token),
            )
            // Checked again after the network round trip, because the leader or binding may have
            // changed while waiting.
            validate(executionContext, token, manager, coordinatorToken)
            // The reply must echo this command's id and record id, and a mismatch throws
            // IllegalStateException.
            if (response.getString("commandId") != command.commandId ||
                response.getLong("recordId") != command.recordId
            ) {
                error("Check failed.")
            }
            // A non-blank moveFailure name is mapped to its enum value and thrown, while an
            // unknown name makes valueOf throw IllegalArgumentException instead.
            response.optString("moveFailure").takeIf { it.isNotBlank() }?.let { raw ->
                throw OrderMoveDeskFailure(
                    reason = OrderMoveDeskFailureReason.valueOf(raw),
                    message = "主机未确认换桌",
                )
            }
            // If the leader did not commit, nothing is applied locally and the result is null.
            if (!response.getBoolean("committed")) return null
            // Record ids include the target record when present, and desk ids add number only for
            // MOVE, e.g. a MOVE with deskId 3 and number 7 gives desks {3, 7}.
            DeskCommandCompletion.apply(
                db = database,
                command = command.encode(),
                receiptKey = DeskEditingCommands.receiptKey(command),
                recordIds = setOfNotNull(command.recordId, command.targetRecordId),
                deskIds = setOfNotNull(
                    command.deskId,
                    command.number.takeIf { command.kind == DeskEditingKind.MOVE },
                ),
                primaryRecordId = command.targetRecordId ?: command.recordId,
                body = response.getJSONObject("result"),
                token = token,
                validateExecution = { validate(executionContext, token, manager, coordinatorToken) },
            )
        }

        else -> throw IllegalStateException("MASTER_UNAVAILABLE")
    }
}

/**
 * Fails when the coroutine was cancelled, the shop binding is no longer published,
 * or the sync manager / coordinator role changed since the command started.
 */
internal fun validate(
    execution: CoroutineContext,
    token: ShopDataScopeToken,
    manager: MasterSlaveSyncManager,
    fence: SyncLeaderFenceToken,
) {
    execution.ensureActive()
    ShopDataScope.requirePublishedBinding(token)
    // The manager is compared by identity, so a replaced instance fails even when the fence token
    // still matches.
    check(OrderSyncTaskService.syncManager === manager && manager.currentRoleCoordinatorToken() == fence)
}
