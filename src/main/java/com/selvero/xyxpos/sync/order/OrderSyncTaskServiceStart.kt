/*
 * These functions wire the sync engine into the core at startup. installBridgePorts assigns the
 * service's functions and objects to the static hooks of core command objects and OrderSyncBridge,
 * so core code reaches the master or the local authority through them.
 * registerBusinessMessageHandlers maps each served message type to its handler, and
 * startBackgroundWork launches long-running coroutines in the service scope. The two handler
 * objects process unbind and audit-request messages. The step factories wrap recovery work as
 * suspend lambdas whose inputs are read when they run, and captureTerminalOrderRefresh builds a
 * refresh source fenced to the current master term.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.businesstime.BusinessTimeCommands
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsStatusCommands
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersions
import com.selvero.xyxpos.core.data.handover.ShiftBusinessCommands
import com.selvero.xyxpos.core.data.handover.ShiftSnapshotVersions
import com.selvero.xyxpos.core.data.member.MemberBusinessCommands
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeskCleaningCommands
import com.selvero.xyxpos.core.data.order.DeskEditingCommands
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.order.OrderApprovalCommands
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityProvider
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthorityProvider
import com.selvero.xyxpos.core.data.payment.PaymentBackendCommands
import com.selvero.xyxpos.core.data.permission.RolePermissionCommands
import com.selvero.xyxpos.core.data.shop.MemberBalanceHandoverSettingsCoordinatorRegistry
import com.selvero.xyxpos.core.data.shop.ShopConfigurationCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.TableClearSettingsCoordinatorRegistry
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime
import com.selvero.xyxpos.core.kds.KdsOrderNoticeProducer
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.sync.diningqueue.DiningQueueSync
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.pickup.PickupSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

// Starting the engine: the sync side of the core ports, the business message handlers and the
// background loops. Each part is installed once, in the order the parts were written.

/**
 * Installs the sync side of every core port: the task authorities and coordinators, the order
 * bridge providers and the command hooks the peers execute.
 */
internal fun OrderSyncTaskService.installBridgePorts() {
    // The task authorities are initialized before any bridge provider or command hook is
    // installed.
    initializeTaskGoodsInventoryConfigurationAuthority()
    initializeTaskHeldOrderDeletionAuthority()
    initializeTaskHeldOrderDeletionRequestAuthority()
    initializeTaskBusinessExecutionOriginProvider()
    initializeTaskOrderMutationCommandAuthority()
    DeskOpeningCommands.submit = DeskOpeningSubmission()
    OrderSyncBridge.registerPaymentCreationRiskHoldCoordinator(OrderPaymentRiskHoldCoordinator())

    // A null host answer counts as not host; publishInitializedManager installs the same lambda
    // again when a manager is published.
    OrderSyncBridge.isHostProvider = { currentLocalIsHost() == true }
    OrderSyncBridge.registerOrderMutationAuthorityProvider(object : OrderMutationAuthorityProvider {
        override fun resolve(expectedShopToken: ShopDataScopeToken) = resolveOrderMutationAuthority(expectedShopToken)
    })
    OrderSyncBridge.registerBackendOrderRecoverySourceProvider(dataScopeTokenCaptureSource)
    OrderSyncBridge.registerApprovalPublicationDispatcher { database, token, detailId, orderId ->
        OrderApprovalPublicationCoordinator.schedule(
            database = database,
            detailId = detailId,
            orderId = orderId,
            token = token,
            originalSource = captureBackendOrderRecoverySource(token),
            orderRevisionAlreadyAdvanced = true,
        )
    }
    OrderSyncBridge.registerTableStatusSnapshotAuthorityProvider(object : TableStatusSnapshotAuthorityProvider {
        override fun current(expectedShopToken: ShopDataScopeToken): TableStatusSnapshotAuthority? {
            // An authority exists only while a bound manager has a coordinator token for the same
            // shop as expectedShopToken; in any other case the result is null.
            val fence = boundManager()?.currentRoleCoordinatorToken() ?: return null
            if (fence.shopId != expectedShopToken.shopId) return null
            return TableStatusSnapshotAuthority(fence.shopId, fence.leaderSn, fence.epoch, fence.leaseId)
        }
    })

    // Commands a replica sends to the master; the master runs them locally.
    BusinessTimeCommands.submit = { body, token -> requestBusinessTime(body, token) }
    // Each hook forwards the core's body and token unchanged to the matching request function of
    // this service.
    GoodsStatusCommands.submit = { body, token -> requestGoodsStatus(body, token) }
    RolePermissionCommands.submit = { body, token -> requestRolePermissions(body, token) }
    ShiftBusinessCommands.submit = { body, token -> requestShiftBusiness(body, token) }
    // A function reference, so shift commands capture their execution origin with the same
    // function used by the rest of the service.
    ShiftBusinessCommands.captureExecutionOrigin = ::captureBusinessExecutionOrigin
    ShopConfigurationCommands.submit = { body, token -> requestShopConfiguration(body, token) }
    MemberBusinessCommands.submit = { body, token -> memberBusinessRunner(body, token) }
    PaymentBackendCommands.submit = { database, payload, token -> database.paymentBackendRunner(payload, token) }
    DeskEditingCommands.submit = { database, command, token -> executeDeskEditingCommand(database, command, token) }
    OrderApprovalCommands.submit = { database, command, token, source -> submitApprovalCommand(database, command, token, source) }
    DeskCleaningCommands.submit = { database, command, token -> database.deskCleaningApplier(command, token) }
    OrderRecoveryCommands.recover = { database, orderId, token -> database.orderRecoveryChecker(orderId, token) }
    OrderRecoveryCommands.captureTerminalRefresh = TerminalOrderRefreshCapture(this)
    // Both coordinator registries wrap the same TableClearSettingsSync object, each in its own
    // adapter.
    MemberBalanceHandoverSettingsCoordinatorRegistry.coordinator = MemberBalanceHandoverSettingsCoordinatorAdapter(TableClearSettingsSync)
    TableClearSettingsCoordinatorRegistry.coordinator = TableClearSettingsCoordinatorAdapter(TableClearSettingsSync)
    DiningQueueRuntime.listScreens = { token -> loadPickupScreens(token) }
    DiningQueueRuntime.readBoard = { token -> requestDiningQueueBoard(token) }
    DiningQueueRuntime.remoteRead = { token -> readDiningQueue(token) }
    DiningQueueRuntime.remoteSubmit = { token, command -> executeDiningQueueCommand(token, command) }
    DiningQueueRuntime.saveScreens = SaveScreensLambda()

    // Kitchen notices leave as reliable KDS_ORDER_EVENT messages whose id is the notice's event id.
    KdsOrderNoticeProducer.persist = { database, notice, token ->
        businessMessageManager.persistReliableMessage(
            database,
            businessMessageManager.buildMessage(
                type = BusinessMessageType.KDS_ORDER_EVENT,
                messageId = notice.eventId,
                body = notice.encode(),
                orderId = notice.orderId,
                expectedShopId = token.shopId,
            ),
            token,
        )
    }
    // After a pending notice commits, the outbox replay is woken so the notice is sent without
    // waiting for the loop's next pass.
    KdsOrderNoticeProducer.onPendingCommitted = { businessOutboxReplayWakeup.request() }
    // Shelf status, catalog envelopes and shift snapshots are versioned within the serving master's term.
    GoodsStatusSnapshotVersions.currentTerm = { token -> currentMasterTerm(token) }
    // Both versions read currentMasterTerm, so they get null when no manager is bound or its
    // coordinator token names another shop.
    ShiftSnapshotVersions.currentTerm = { token -> currentMasterTerm(token) }
}

/** The serving master's term for [token]'s shop (its lease id, as master data versions carry it), or null while none is known. */
internal fun OrderSyncTaskService.currentMasterTerm(token: ShopDataScopeToken): String? =
    boundManager()?.currentRoleCoordinatorToken()
        ?.takeIf { it.shopId == token.shopId }
        ?.leaseId

/** Handlers for the business message types the engine itself serves. */
internal fun OrderSyncTaskService.registerBusinessMessageHandlers() {
    // Types are listed once each, but some handlers serve two types, and STAFF_SESSION_HEARTBEAT
    // is accepted by a handler named NoOpBusinessMessageHandler.
    val handlers = listOf(
        BusinessMessageType.KDS_ORDER_EVENT to KdsOrderEventHandler,
        BusinessMessageType.ORDER_REMARK_CHANGED to OrderRemarkChangedHandler,
        BusinessMessageType.MASTER_DATA_SYNC_REQUEST to MasterDataSyncRequestHandler,
        BusinessMessageType.MANUAL_STORE_SYNC_REQUEST to ManualStoreSyncRequestHandler,
        BusinessMessageType.MANUAL_STORE_SYNC_RESULT to ManualStoreSyncResultHandler,
        BusinessMessageType.ORDER_AUDIT_REQUEST to OrderAuditRequestHandler,
        BusinessMessageType.ORDER_AUDIT_RESULT to OrderAuditResultHandler,
        BusinessMessageType.ORDER_AUDIT_STATUS_CHANGED to OrderAuditStatusChangedHandler,
        BusinessMessageType.DATABASE_BOOTSTRAP to DatabaseBootstrapHandler,
        BusinessMessageType.SHOP_SYNC_CREDENTIALS to ShopSyncCredentialsHandler,
        BusinessMessageType.ORDER_PAYMENT_RESULT to OrderPaymentResultHandler,
        BusinessMessageType.INVENTORY_LOCK to InventoryLockHandler,
        BusinessMessageType.INVENTORY_CHANGED to InventoryChangedHandler,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_CHANGED to TableClearSettingsInstallPolicy,
        BusinessMessageType.TABLE_CLEAR_SETTINGS_REQUEST to OrderSyncShopSettingsHandler,
        BusinessMessageType.MEMBER_HANDOVER_SETTING_REQUEST to OrderSyncShopSettingsHandler,
        BusinessMessageType.MEMBER_HANDOVER_SETTING_RESULT to OrderSyncMemberHandoverHandler,
        BusinessMessageType.GOODS_CHANGED to OrderSyncGoodsChangedHandler,
        BusinessMessageType.INVENTORY_CONFIGURE_REQUEST to OrderSyncInventoryConfigHandler,
        BusinessMessageType.INVENTORY_CONFIGURE_RESULT to OrderSyncInventoryResultHandler,
        BusinessMessageType.MEMBER_PROFILE_CHANGED to OrderSyncMemberDataHandler,
        BusinessMessageType.MEMBER_RECHARGE_CHANGED to OrderSyncMemberRechargeHandler,
        BusinessMessageType.STAFF_LOGIN_CLAIM to OrderSyncStaffLoginHandler,
        BusinessMessageType.STAFF_SESSION_REMOVE to StaffSessionRemoveHandler,
        BusinessMessageType.STAFF_SESSION_SNAPSHOT to StaffSessionSnapshotHandler,
        BusinessMessageType.STAFF_SESSION_SYNC_REQUEST to StaffSessionSyncRequestHandler,
        BusinessMessageType.STAFF_SESSION_HEARTBEAT to NoOpBusinessMessageHandler,
        BusinessMessageType.DEVICE_HEARTBEAT to DeviceHeartbeatHandler,
        BusinessMessageType.DEVICE_HEARTBEAT_ACK to DeviceHeartbeatAckHandler,
        BusinessMessageType.DEVICE_LIST_CHANGED to DeviceListChangedMessageHandler,
        BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST to DeviceTypeChangeMessageHandler,
        BusinessMessageType.DEVICE_TYPE_CHANGE_RESULT to DeviceTypeChangeResultHandler,
        BusinessMessageType.DEVICE_UNBOUND to DeviceUnboundNoticeHandler,
    )
    // Registration follows the list's order; KDS state synchronization is installed afterwards on
    // the same businessMessageManager.
    handlers.forEach { (type, handler) -> registerBusinessMessageHandler(type, handler) }
    installKdsStateSynchronization(businessMessageManager)
}

/**
 * Starts what runs for the life of the process: the first-frame manager start, pickup
 * and dining queue sync, the business outbox replay, peer presence, the recovery sweep and the
 * order marker observer.
 */
internal fun OrderSyncTaskService.startBackgroundWork(context: Context) {
    // Both are given a lambda rather than a manager, so each call sees whatever manager is
    // published at that time, including null.
    PickupSync.initialize(context, { syncManager }, businessMessageManager)
    DiningQueueSync.initialize({ syncManager }, businessMessageManager)
    // Each task is launched in its own coroutine in scope, so none waits for another to start.
    scope.launch { FirstFrameManagerStart().invoke(this) }
    scope.launch { businessOutboxReplayLoop() }
    scope.launch { peerPresenceRefreshLoop() }
    scope.launch { runBusinessRecoverySweep() }
    scope.launch {
        // Only the order marker observer waits for the core database here.
        CoreDatabaseManager.awaitInitialized()
        startOrderRequiredMarkerObserver()
    }
}

/** ORDER_AUDIT_REQUEST: the master queues the request; a duplicate is answered with its terminal state. */
internal object OrderAuditRequestHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        // requireNotNull throws IllegalArgumentException when the receiving side did not attach
        // the token, database or audit source.
        val token = requireNotNull(message.receivedShopScopeToken)
        val database = requireNotNull(message.receivedDatabase)
        val source = requireNotNull(message.receivedOrderAuditSource)
        // The body is parsed with fastjson; a missing "id" reads as 0 through getLongValue, and a
        // missing "updateTime" becomes a blank string.
        val data = JSON.parseObject(message.body)
        OrderAuditRequestTask(
            message = message,
            validate = source::requireCurrent,
            database = database,
            requestToken = token,
            detailId = data.getLongValue("id"),
            syncUpdatedAt = data.getString("updateTime").orEmpty(),
        ).execute()
    }

    override suspend fun handleDuplicate(message: BusinessMessage) {
        // A duplicate does not run the task again; its reply is captured and persisted instead.
        OrderSyncTaskService.captureAndPersistAuditReply(message)
    }
}

/** DEVICE_UNBOUND: a notice naming this device runs the registered unbind handler. */
internal object DeviceUnboundNoticeHandler : BusinessMessageHandler {
    override suspend fun handle(message: BusinessMessage) {
        val token = requireNotNull(message.receivedShopScopeToken)
        // Both the message and the decoded notice must name the token's shop, otherwise require
        // throws IllegalArgumentException.
        require(message.shopId == token.shopId)
        val notice = CoreDeviceUnbindNotice.decode(message.body)
        require(notice.shopId == token.shopId) { "解绑通知门店不匹配" }
        // A notice for another device returns silently, before the master check, so only notices
        // naming this device must come from the current master.
        if (notice.targetSn != OrderSyncTaskService.currentLocalSn()) return
        require(OrderSyncTaskService.isCurrentMasterDevice(message.sourceSn)) { "解绑通知必须来自当前主 POS" }
        CoreLogger.w(OrderSyncTaskService.TAG, "收到本机解绑通知 requestId=${notice.requestId} token=$token")
        try {
            // A failure of the unbind handler is logged and swallowed, except for cancellation,
            // which is rethrown.
            OrderSyncTaskService.notifyDeviceUnbound()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            CoreLogger.e(OrderSyncTaskService.TAG, "解绑通知处理失败 notice=$notice", e)
        }
    }
}

/** Wraps the bootstrap-step parts as named recovery steps. */
internal fun OrderSyncTaskService.staffPurposeRemovalStep(
    database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
    token: ShopDataScopeToken,
): suspend () -> Unit = { recoverStaffPurposeRemovalsNow(database, token) }

/**
 * manager.peers is read when the returned lambda runs, not when the step is built, and is passed
 * to the top-level overload below.
 */
internal fun OrderSyncTaskService.devicePresenceStep(
    manager: com.selvero.xyxpos.sync.MasterSlaveSyncManager,
): suspend () -> Unit = { devicePresenceStep(manager, manager.peers) }

/**
 * The returned lambda announces the local device to the registered peers using the manager, config
 * and token captured here.
 */
internal fun OrderSyncTaskService.deviceMembershipStep(
    manager: com.selvero.xyxpos.sync.MasterSlaveSyncManager,
    config: com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig,
    token: ShopDataScopeToken,
): suspend () -> Unit = { announceLocalDeviceToRegisteredPeers(manager, config, token) }

/** The presence step for one peer found by the listener. */
internal fun devicePresenceStep(
    manager: com.selvero.xyxpos.sync.MasterSlaveSyncManager,
    peer: com.selvero.xyxpos.sync.model.SyncPeer,
): suspend () -> Unit = { devicePresenceStep(manager, listOf(peer)) }

/** Sends the shop credentials again to a peer that rejected ours or lacks them. */
internal fun peerCredentialRepairStep(
    sn: String,
    request: com.selvero.xyxpos.sync.core.DeviceControlRequestContext,
    token: ShopDataScopeToken,
): suspend () -> Unit = { repairPeerCredentials(sn, request, token) }


/**
 * The terminal-refresh port of [OrderRecoveryCommands]: on the master the order's own terminal
 * state, on a replica a fresh copy from the master, both bound to the captured leader term.
 */
internal fun OrderSyncTaskService.captureTerminalOrderRefresh(
    database: com.selvero.xyxpos.core.data.db.CoreRoomDatabase,
    token: ShopDataScopeToken,
): com.selvero.xyxpos.core.data.order.OrderTerminalRefreshSource {
    // The request and the coordinator token are captured once; every later check compares against
    // this fence.
    val request = captureDeviceControlRequest(token)
    val fence = request.manager.currentRoleCoordinatorToken()
    // A backend recovery source is captured only when this device holds local mutation authority;
    // otherwise null is passed on.
    val source = if (
        resolveOrderMutationAuthority(token) == com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode.LOCAL_AUTHORITY
    ) {
        captureBackendOrderRecoverySource(token)
    } else {
        null
    }
    // validate first re-checks the request, then throws IllegalStateException with
    // "MASTER_CHANGED" when the coordinator token differs from the captured fence.
    val validate = {
        request.requireCurrent()
        check(request.manager.currentRoleCoordinatorToken() == fence) { "MASTER_CHANGED" }
    }
    // The identity pairs the request token with the fence, and refresh runs validate through the
    // inner overload, throwing ORDER_TERMINAL_UNAVAILABLE when that returns null.
    return com.selvero.xyxpos.core.data.order.OrderTerminalRefreshSource(
        identity = request.token to fence,
        requireCurrent = validate,
        refresh = { orderId ->
            checkNotNull(captureTerminalOrderRefresh(validate, source, database, request, fence, token, orderId)) {
                "ORDER_TERMINAL_UNAVAILABLE orderId=$orderId"
            }
        },
    )
}
