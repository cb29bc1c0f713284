/*
 * Routes device-control requests from peer terminals to the handler for each action string and
 * returns that handler's JSON reply. One instance is built per received message. It carries the
 * request context, the database `Result`, the leader fence, the role decision and a lazy approval
 * source, all of which `invoke` consumes. Most desk and order actions first check two things: that
 * `OrderSyncTaskService` is still bound to this manager, and that the token's shop matches the
 * message's shop. Several also demand local order-mutation authority. Recovery snapshots are built
 * on the IO dispatcher and offered under a scope string. Later chunk and release requests rebuild
 * that string to find the snapshot.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.businesstime.BusinessTimeCommands
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource
import com.selvero.xyxpos.core.data.order.DeskCleaningCommand
import com.selvero.xyxpos.core.data.order.DeskCleaningRecordChangedException
import com.selvero.xyxpos.core.data.order.DeskCommandCompletion
import com.selvero.xyxpos.core.data.order.DeskEditingCommand
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskEditingKind
import com.selvero.xyxpos.core.data.order.DeskEditingRejectedException
import com.selvero.xyxpos.core.data.order.LocalTableOrderRepository
import com.selvero.xyxpos.core.data.order.OrderApprovalCommand
import com.selvero.xyxpos.core.data.order.OrderMoveDeskFailure
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.ShopConfigurationCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.model.MasterSwitchConfirmation
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncLeaderFenceToken
import com.selvero.xyxpos.sync.model.SyncMessage
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The database arrives as a `Result` and is unwrapped only by the actions that need it. A failed
 * database therefore does not block actions such as `PING` or `GOODS_STATUS`.
 */
internal class OrderSyncDeliveryHandler(
    private val receivedRequest: DeviceControlRequestContext?,
    private val manager: MasterSlaveSyncManager,
    private val receivedFence: SyncLeaderFenceToken,
    private val receivedDatabase: Result<CoreRoomDatabase>,
    private val message: SyncMessage,
    private val approvalSource: Lazy<BackendOrderRecoverySource>,
    private val receivedRole: SyncRoleDecision,
) {
    /**
     * A null request context fails before any dispatch. Actions not named below fall through to
     * `OrderSyncTaskService.deviceControlRequestHandler`, which must be set.
     */
    suspend operator fun invoke(
        source: String,
        action: String,
        payload: JSONObject,
    ): JSONObject {
        val request = requireNotNull(receivedRequest)
        val token = request.token
        val businessPeers = manager.businessPeers
        // The queue-terminal restriction applies only when the source serial number matches a
        // business peer registered as a dining-queue device. Unknown sources skip it. A disallowed
        // action fails with the source, action and token in the message.
        if (businessPeers.any {
                it.profile.sn == source && it.profile.deviceType == SyncDeviceType.DINING_QUEUE
            }) {
            require(DiningQueueSync.allowsQueueTerminalControl(action)) {
                "排队机不支持该主机操作 source=$source action=$action token=$token"
            }
        }
        return when (action) {
            "PAYMENT_BACKEND" -> OrderSyncTaskService.executePaymentBackend(receivedDatabase.getOrThrow(), source, payload, token)
            "GOODS_STATUS" -> GoodsStatusCommands.execute(payload, token)
            "PAYMENT_CONTROL" -> OrderSyncTaskService.executePaymentControl(source, payload, token, receivedDatabase.getOrThrow())
            "BUSINESS_TIME" -> BusinessTimeCommands.execute(payload, token)
            "DELETE_HELD_ORDERS" -> {
                // Fails with `IllegalStateException` if the shared service was rebound to another
                // manager or if the token's shop differs from the message's shop.
                check(OrderSyncTaskService.syncManager === manager && token.shopId == message.shopId)
                OrderSyncTaskService.executeHeldOrderDeletion(payload, token)
            }
            "CLEAN_DESK" -> {
                check(OrderSyncTaskService.syncManager === manager && token.shopId == message.shopId)
                // The decoded command must name the caller as its source and the token's shop.
                // Automatic cleaning is refused here because only the master's local task may
                // trigger it.
                val command = DeskCleaningCommand.decode(payload).also {
                    require(it.sourceSn == source && it.shopId == token.shopId)
                    require(!it.automatic) { "自动清台只能由主机本地任务触发" }
                }
                // A desk record that changed underneath the command yields `{"recordChanged":
                // true}` instead of an error.
                try {
                    OrderSyncTaskService.executeDeskCleaning(receivedDatabase.getOrThrow(), command, token)
                } catch (_: DeskCleaningRecordChangedException) {
                    JSONObject().put("recordChanged", true)
                }
            }
            "ROLE_PERMISSIONS" -> RolePermissionCommands.execute(payload, token)
            "MEMBER_BUSINESS" -> MemberBusinessCommands.execute(payload, token)
            "PING" -> {
                // Replies with the published role's local serial number and the request's master
                // fence. If no role is published yet, the call fails.
                val role = request.readPublishedRole()
                    ?: error("Required value was null.")
                MasterSwitchConfirmation(role.localProfile.sn, request.readMasterFence()).encode()
            }
            "OPEN_DESK" -> {
                check(OrderSyncTaskService.syncManager === manager && token.shopId == message.shopId)
                // Opening a desk requires this device to hold local order-mutation authority, not
                // merely the right manager and shop.
                check(OrderSyncTaskService.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
                DiningQueueSync.openDesk(manager, token, receivedDatabase.getOrThrow(), source, receivedFence, payload, OrderSyncTaskService.localCommandValidator(token))
            }
            "SHOP_CONFIGURATION" -> ShopConfigurationCommands.execute(payload, token)
            "EDIT_DESK" -> {
                check(OrderSyncTaskService.syncManager === manager && token.shopId == message.shopId)
                check(OrderSyncTaskService.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
                val command = DeskEditingCommand.decode(payload)
                require(command.sourceSn == source && command.shopId == token.shopId)
                val database = receivedDatabase.getOrThrow()
                val validator = OrderSyncTaskService.localCommandValidator(token)
                // A rejected edit and a failed move both leave `entity` null. Only the move
                // failure records its reason name. A rejection replies `committed=false` with an
                // empty `moveFailure`.
                var moveFailure: String? = null
                val entity: DeskRecordEntity? = try {
                    OrderUtil.executeDeskEditing(database, command, token, validator)
                } catch (_: DeskEditingRejectedException) {
                    null
                } catch (error: OrderMoveDeskFailure) {
                    moveFailure = error.reason.name
                    null
                }
                val response = JSONObject()
                    .put("commandId", command.commandId)
                    .put("recordId", command.recordId)
                    .put("moveFailure", moveFailure.orEmpty())
                    .put("committed", entity != null)
                // Uncommitted edits reply without a `result` snapshot.
                if (entity == null) return response
                // `recordIds` includes the move target record. The command's `number` joins the
                // desk IDs only for `MOVE`. For example, a `MOVE` with `deskId` 3 and `number` 7
                // captures desks {3, 7}, while other kinds capture only desk 3.
                val result = withContext(Dispatchers.IO) {
                    // The master's committed desk state for this command, as the requester applies it.
                    DeskCommandCompletion.capture(
                        db = database,
                        command = command.encode(),
                        receiptKey = DeskEditingCommands.receiptKey(command),
                        recordIds = setOfNotNull(command.recordId, command.targetRecordId),
                        deskIds = setOfNotNull(
                            command.deskId,
                            command.number.takeIf { command.kind == DeskEditingKind.MOVE },
                        ),
                        token = token,
                        validateExecution = validator,
                    )
                }
                response.put("result", result)
                response
            }
            "APPROVE_ORDER" -> {
                check(OrderSyncTaskService.syncManager === manager && token.shopId == message.shopId)
                val command = OrderApprovalCommand.decode(payload)
                require(command.sourceSn == source && command.shopId == token.shopId)
                // The lazy approval source is resolved only here and in terminal refresh, so other
                // actions never construct it.
                val outcome = OrderSyncTaskService.executeApprovalCommand(
                    receivedDatabase.getOrThrow(),
                    command,
                    token,
                    approvalSource.value,
                )
                // Echoes the command's detail and order IDs so the requester can match the reply,
                // plus the outcome status name and whether it was already final.
                JSONObject()
                    .put("detailId", command.detailId)
                    .put("orderId", command.orderId)
                    .put("status", outcome.status.name)
                    .put("alreadyFinal", outcome.alreadyFinal)
            }
            "SHIFT_BUSINESS" -> {
                // The membership-runtime check runs before execution and again in `.also` after
                // it. If the second check fails, the completed result is not returned.
                OrderSyncTaskService.requireMembershipRuntime(manager, token)
                require(message.shopId == token.shopId)
                val origin = captureBusinessExecutionOrigin(request, receivedRole)
                // The lambda looks up the source peer's backend device ID only when
                // `ShiftBusinessCommands` asks for it. A missing identity fails with
                // `SHIFT_DEVICE_IDENTITY_MISSING`.
                ShiftBusinessCommands.execute(payload, token, source, origin) {
                    val identity = OrderSyncTaskService.loadPeerBackendDeviceIdentity(source, manager, token)
                    requireNotNull(identity) { "SHIFT_DEVICE_IDENTITY_MISSING" }.backendDeviceId
                }.also { OrderSyncTaskService.requireMembershipRuntime(manager, token) }
            }
            "DINING_QUEUE_SAVE_SCREENS", "DINING_QUEUE_SCREENS",
            "DINING_QUEUE_BOARD", "DINING_QUEUE_READ",
            "DINING_QUEUE_EXECUTE" -> DiningQueueSync.handle(manager, token, receivedFence, source, action, payload) { request.requireCurrent() }
            "ORDER_RECOVERY", "ORDER_TERMINAL_REFRESH" -> deliverRecoveryCommand(token, source, action, payload)
            "ORDER_RECOVERY_CHUNK", "ORDER_RECOVERY_RELEASE" -> deliverChunk(token, source, action, payload)
            else -> requireNotNull(OrderSyncTaskService.deviceControlRequestHandler)
                .invoke(source, action, payload, request)
        }
    }

    /**
     * Builds an order recovery snapshot, or first refreshes a terminal order on the master, then
     * offers the snapshot for chunked transfer.
     */
    private suspend fun deliverRecoveryCommand(
        token: ShopDataScopeToken,
        source: String,
        action: String,
        payload: JSONObject,
    ): JSONObject {
        // The payload's own `shopId` must also match the token, not only the message's shop.
        require(message.shopId == token.shopId && payload.getLong("shopId") == token.shopId)
        check(OrderSyncTaskService.syncManager === manager && OrderSyncTaskService.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        // A missing coordinator token or local configuration raises `IllegalArgumentException`
        // with the same message that `requireNotNull` would give.
        val masterFence = manager.currentRoleCoordinatorToken()
            ?: throw IllegalArgumentException("Required value was null.")
        val localConfig = OrderSyncTaskService.localConfig ?: throw IllegalArgumentException("Required value was null.")
        val database = receivedDatabase.getOrThrow()
        val validator = OrderSyncTaskService.localCommandValidator(token)
        val orderRepository = LocalTableOrderRepository(databaseProvider = { database })
        // If the terminal refresh finds nothing, the reply reports `found=false` for that order
        // and no snapshot is built or offered.
        if (action == "ORDER_TERMINAL_REFRESH" &&
            OrderSyncTaskService.refreshTerminalOnMaster(database, payload.getLong("orderId"), approvalSource.value) == null
        ) return JSONObject().put("shopId", token.shopId).put("orderId", payload.getLong("orderId")).put("found", false)
        val responseResult = withContext(Dispatchers.IO) {
            buildOrderRecoveryResponse(payload, token, validator, orderRepository, localConfig, database, masterFence)
        }
        // The snapshot build suspends on IO, so the shop scope is checked again afterward before
        // anything is offered.
        ShopDataScope.requireUnchanged(token)
        // The response is only offered while this manager still holds the same coordinator fence.
        check(OrderSyncTaskService.syncManager === manager && manager.currentRoleCoordinatorToken() == masterFence) { "MASTER_CHANGED" }
        return OrderRecoveryTransfer.offer(responseResult, cacheScope(source, token, masterFence))
    }

    /**
     * Joins source, token and fence with "|". A null fence renders as "null". Chunk and release
     * requests must produce the same string to reach a snapshot, so a fence change after the offer
     * makes the snapshot unreachable.
     */
    private fun cacheScope(source: String, token: ShopDataScopeToken, fence: SyncLeaderFenceToken?): String =
        "$source|$token|$fence"

    private suspend fun deliverChunk(
        token: ShopDataScopeToken,
        source: String,
        action: String,
        payload: JSONObject,
    ): JSONObject {
        // Unlike the offer path, a null coordinator fence is not rejected here. It simply becomes
        // part of the scope string.
        require(token.shopId == message.shopId)
        check(OrderSyncTaskService.syncManager === manager && OrderSyncTaskService.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY)
        val fence = manager.currentRoleCoordinatorToken()
        val scope = cacheScope(source, token, fence)
        // Release answers with an empty JSON object after dropping the snapshot named by
        // `snapshotId` in this scope.
        return if (action == "ORDER_RECOVERY_CHUNK") OrderRecoveryTransfer.chunk(payload, scope)
        else JSONObject().also { OrderRecoveryTransfer.release(payload.getString("snapshotId"), scope) }
    }
}
