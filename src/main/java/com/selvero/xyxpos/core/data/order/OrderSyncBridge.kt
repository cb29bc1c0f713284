/*
 * Routes order, payment, approval and device-role events between callers and ports that are
 * registered at runtime: the sync dispatcher, the approval publisher, the payment-session and
 * risk-hold coordinators, the mutation authority and command coordinators, the recovery source,
 * and the business-message and master-data dispatchers. Most calls check the caller's
 * ShopDataScopeToken before and after they delegate. An unregistered port gives a rejection, false
 * or an empty result, and a few calls throw instead. Monotonic counters track order, master-data,
 * settlement and inventory revisions, and order revisions are also journaled per shop token and
 * published on a StateFlow. Listener sets are copied before dispatch, so a failing listener is
 * logged and the ones after it still run.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.staff.PosStaffSession

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeSource
import com.selvero.xyxpos.core.data.handover.HandoverDataChangeStore
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireFailure
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionAcquireResult
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionCoordinator
import com.selvero.xyxpos.core.data.payment.OrderPaymentSessionRequest
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHold
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldClearance
import com.selvero.xyxpos.core.data.payment.PaymentCreationRiskHoldCoordinator
import com.selvero.xyxpos.core.data.payment.RemoteConfirmedPaymentProjectionCoordinator
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.StoreConfigurationSyncProgress
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreMasterConnection
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreRevisionChangeJournal

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object OrderSyncBridge {
    private const val TAG = "OrderSyncBridge"
    @Volatile private var dispatcher: OrderSyncDispatcher? = null
    @Volatile private var approvalPublicationDispatcher: OrderApprovalPublicationDispatcher? = null
    @Volatile private var paymentSessionCoordinator: OrderPaymentSessionCoordinator? = null
    @Volatile private var paymentCreationRiskHoldCoordinator: PaymentCreationRiskHoldCoordinator? = null
    @Volatile private var orderMutationAuthorityProvider: OrderMutationAuthorityProvider? = null
    @Volatile private var orderMutationCommandCoordinator: OrderMutationCommandCoordinator? = null
    /**
     * Factory that captureMutationOrigin requires: given a token, it returns a check closure that
     * is later run again to confirm the caller is still in the same execution origin.
     */
    @Volatile var captureMutationExecutionOrigin: ((ShopDataScopeToken) -> () -> Unit)? = null
    @Volatile private var tableStatusSnapshotAuthorityProvider: TableStatusSnapshotAuthorityProvider? = null
    @Volatile private var backendOrderRecoverySourceProvider: ((ShopDataScopeToken) -> BackendOrderRecoverySource)? = null
    @Volatile private var businessMessageDispatcher: BusinessMessageDispatcher? = null
    @Volatile private var masterDataSyncCommandDispatcher: MasterDataSyncCommandDispatcher? = null
    @Volatile var isHostProvider: (() -> Boolean)? = null
    @Volatile var localHostChangedListener: ((Boolean) -> Unit)? = null
    /**
     * Null means no role has been published yet, or clearLocalRoleState has reset it.
     */
    private val _localHostState = MutableStateFlow<Boolean?>(null)
    val localHostState: StateFlow<Boolean?> = _localHostState.asStateFlow()
    /**
     * Null whenever the device does not need a master connection, for example when it is the host
     * or the caller waived the requirement.
     */
    private val _masterCommunicationConnectedState = MutableStateFlow<Boolean?>(null)
    val masterCommunicationConnectedState: StateFlow<Boolean?> =
        _masterCommunicationConnectedState.asStateFlow()
    /**
     * A CopyOnWriteArraySet, so notifyLocalRoleChanged can iterate without a lock while listeners
     * register or unregister, and adding the same lambda instance twice keeps only one entry.
     */
    private val localRolePublishedListeners = CopyOnWriteArraySet<() -> Unit>()

    fun registerLocalRolePublishedListener(listener: () -> Unit) {
        localRolePublishedListeners.add(listener)
    }

    fun unregisterLocalRolePublishedListener(listener: () -> Unit) {
        // Removal matches by lambda equality, which for ordinary lambdas is identity, so the
        // caller must pass the same instance it registered.
        localRolePublishedListeners.remove(listener)
    }

    /** 仓储提交成功后调用；发布失败只记录日志，不回滚已写入终态。 */
    fun requestCommittedApprovalPublication(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        detailId: Long,
        orderId: Long
    ) {
        // checkNotNull throws inside the try, so a missing dispatcher is logged like any
        // scheduling failure and never reaches the caller, whose repository commit has already
        // happened.
        try {
            checkNotNull(approvalPublicationDispatcher) { "审核终态发布端口未装配" }
                .schedule(database, token, detailId, orderId)
        } catch (failure: Exception) {
            // identityHashCode tells apart the database instances in the log without relying on
            // their toString.
            logSyncFailure(
                TAG,
                "接单已提交，本轮发布未登记，正式终态保留",
                "token=$token detailId=$detailId orderId=$orderId database=${System.identityHashCode(database)}",
                failure
            )
        }
    }
    /**
     * Read through currentLocalSn, which trims the value and turns a missing provider into an
     * empty string.
     */
    @Volatile var localSnProvider: (() -> String)? = null
    @Volatile var localDeviceInfoJsonProvider: (() -> String)? = null
    @Volatile var servingMasterConflictListener: (() -> Unit)? = null
    @Volatile var localServingMasterChangedListener: (suspend (Boolean) -> Unit)? = null
    @Volatile var peerDeviceOnlineListener: ((PeerDeviceOnlineStatus) -> Unit)? = null
    /**
     * Synchronized sets lock add and remove but not iteration, so every notify method copies the
     * set inside synchronized(set) before it calls listeners.
     */
    private val remoteOrderImportedListeners = Collections.synchronizedSet(mutableSetOf<(Long?) -> Unit>())
    private val remoteDeskStatusChangedListeners = Collections.synchronizedSet(mutableSetOf<() -> Unit>())
    private val remoteHandoverChangedListeners = Collections.synchronizedSet(mutableSetOf<() -> Unit>())
    private val masterDataImportedListeners = Collections.synchronizedSet(mutableSetOf<() -> Unit>())
    private val settlementConfigChangedListeners = Collections.synchronizedSet(mutableSetOf<() -> Unit>())
    private val inventoryChangedListeners = Collections.synchronizedSet(mutableSetOf<() -> Unit>())
    /**
     * The four counters start at 0 and are only ever incremented, so a reader can detect change by
     * comparing a stored value with the current one.
     */
    private val masterDataRevision = AtomicLong(0L)
    private val settlementConfigRevision = AtomicLong(0L)
    private val inventoryRevision = AtomicLong(0L)
    private val orderRevision = AtomicLong(0L)
    /**
     * Journal keyed by order revision that records the shop token (possibly null) and the changed
     * order IDs, so changedOrderIdsSince can answer which orders moved between two revisions.
     */
    private val orderChanges = CoreRevisionChangeJournal<ShopDataScopeToken>()
    /**
     * Mirrors orderRevision and is written only inside synchronized(this), right after the
     * increment, so collectors never see a value that is ahead of the journal.
     */
    private val _orderRevisionState = MutableStateFlow(0L)
    val orderRevisionState: StateFlow<Long> = _orderRevisionState.asStateFlow()
    private val approvalResultListeners = Collections.synchronizedSet(mutableSetOf<OrderApprovalResultListener>())

    fun register(dispatcher: OrderSyncDispatcher) {
        this.dispatcher = dispatcher
    }

    fun registerApprovalPublicationDispatcher(
        dispatcher: OrderApprovalPublicationDispatcher
    ) {
        approvalPublicationDispatcher = dispatcher
    }

    fun registerBusinessMessageDispatcher(dispatcher: BusinessMessageDispatcher) {
        businessMessageDispatcher = dispatcher
    }

    fun registerMasterDataSyncCommandDispatcher(dispatcher: MasterDataSyncCommandDispatcher) {
        masterDataSyncCommandDispatcher = dispatcher
    }

    fun registerPaymentSessionCoordinator(coordinator: OrderPaymentSessionCoordinator) {
        paymentSessionCoordinator = coordinator
    }

    fun registerPaymentCreationRiskHoldCoordinator(
        coordinator: PaymentCreationRiskHoldCoordinator
    ) {
        paymentCreationRiskHoldCoordinator = coordinator
    }

    fun registerOrderMutationAuthorityProvider(provider: OrderMutationAuthorityProvider) {
        orderMutationAuthorityProvider = provider
    }

    fun registerBackendOrderRecoverySourceProvider(
        provider: (ShopDataScopeToken) -> BackendOrderRecoverySource
    ) {
        backendOrderRecoverySourceProvider = provider
    }

    /**
     * Returns a recovery source only when the shop scope is unchanged, a provider is registered,
     * the source's identity token equals the requested one and the source reports itself current;
     * each failed check throws IllegalStateException.
     */
    internal fun captureBackendOrderRecoverySource(
        token: ShopDataScopeToken
    ): BackendOrderRecoverySource {
        ShopDataScope.requireUnchanged(token)
        val provider = checkNotNull(backendOrderRecoverySourceProvider) {
            "后台订单恢复来源端口尚未装配 token=$token"
        }
        val source = provider(token)
        check(source.identity.token == token) {
            "后台订单恢复来源店铺不匹配 expected=$token actual=${source.identity}"
        }
        source.requireCurrent()
        return source
    }

    fun registerOrderMutationCommandCoordinator(coordinator: OrderMutationCommandCoordinator) {
        orderMutationCommandCoordinator = coordinator
    }

    fun registerTableStatusSnapshotAuthorityProvider(
        provider: TableStatusSnapshotAuthorityProvider
    ) {
        tableStatusSnapshotAuthorityProvider = provider
    }

    /**
     * Returns null when no provider is registered, when the provider returns null, or when the
     * authority belongs to another shop or reports itself invalid. With the default token,
     * requireUnchanged compares against a token captured moments earlier, so the check matters
     * mostly when the caller passes an older token.
     */
    fun resolveTableStatusSnapshotAuthority(
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): TableStatusSnapshotAuthority? {
        ShopDataScope.requireUnchanged(expectedShopToken)
        return tableStatusSnapshotAuthorityProvider?.current(expectedShopToken)
            ?.takeIf {
                it.shopId == expectedShopToken.shopId && it.isValid()
            }
    }

    /**
     * A missing provider or a null resolution both give UNAVAILABLE, so callers never see null.
     */
    fun resolveOrderMutationAuthority(
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): OrderMutationAuthorityMode {
        ShopDataScope.requireUnchanged(expectedShopToken)
        return orderMutationAuthorityProvider?.resolve(expectedShopToken)
            ?: OrderMutationAuthorityMode.UNAVAILABLE
    }

    /**
     * Runs the returned closure once right away, so a caller outside the expected origin fails at
     * capture time and not first during a later check.
     */
    fun captureMutationOrigin(token: ShopDataScopeToken): () -> Unit {
        val origin = checkNotNull(captureMutationExecutionOrigin) {
            "订单执行来源尚未装配 token=$token"
        }
        return origin(token).also { it() }
    }

    /** The check submitOrderMutation runs before and after resolving, for deferred callers. */
    internal fun validateOrderMutationSubmission(
        execution: CoroutineContext,
        validateExecution: () -> Unit,
        expectedShopToken: ShopDataScopeToken
    ) {
        // Checks in a fixed order: coroutine cancellation first, then the execution origin, then
        // the shop scope.
        execution.ensureActive()
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
    }

    /**
     * The default validateExecution comes from captureMutationOrigin when the call is made, so a
     * missing origin factory throws before this body runs.
     */
    suspend fun submitOrderMutation(
        database: CoreRoomDatabase,
        request: OrderMutationRequest,
        expectedShopToken: ShopDataScopeToken,
        validateExecution: () -> Unit = captureMutationOrigin(expectedShopToken)
    ): OrderMutationSubmitResult {
        // The context is captured here so the validate closure handed to the coordinator checks
        // cancellation of this coroutine even if the coordinator invokes it from another context.
        val coroutine = currentCoroutineContext()
        fun validate() {
            coroutine.ensureActive()
            validateExecution()
            ShopDataScope.requireUnchanged(expectedShopToken)
        }
        validate()
        // The recovery handler is built before the order-ID check and before any work, and is
        // invoked with the failure when the coordinator rejects the command or throws.
        val recoverFailure = OrderOperationFailureRecovery.capture(
            database,
            request.orderId,
            expectedShopToken,
            request.type.name
        )
        // A zero or negative order ID throws IllegalArgumentException here, after the recovery
        // handler has been captured.
        require(request.orderId > 0L) { "订单命令缺少有效订单 ID" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A missing coordinator gives a Rejected result directly, without calling the recovery
        // handler.
        val coordinator = orderMutationCommandCoordinator
            ?: return OrderMutationSubmitResult.Rejected(errorCode = "ORDER_MUTATION_COORDINATOR_UNAVAILABLE")
        // 请求未带处理操作者时，从当前员工补齐
        val operator = if (
            request.processOperatorId == null && request.processOperatorName == null
        ) {
            // The staff lookup runs on Dispatchers.IO and yields either null (self-service) or an
            // ID-name pair.
            withContext(Dispatchers.IO) {
                // 自助终端没有员工会话，命令不带处理操作者（OrderProcessOperatorResolver）
                if (OrderProcessOperatorResolver.isSelfService(expectedShopToken)) return@withContext null
                val employee = PosStaffSession.loadCurrentStaffIdentitySnapshot(database, expectedShopToken)
                // The current staff must have an ID and a non-blank name. Otherwise the submit
                // fails with IllegalStateException.
                val employeeName = employee?.second?.takeIf { it.isNotBlank() }
                check(employee != null && employeeName != null) { "订单命令缺少当前员工处理操作者" }
                employee.first to employeeName
            }
        } else {
            // If the request carries either an operator ID or a name, it is kept as is, even when
            // the other field is null.
            null
        }
        // Example: a request with both fields null and a current staff pair (7, "Cashier") is
        // copied with processOperatorId 7 and processOperatorName "Cashier"; a null operator keeps
        // the original request.
        val commandRequest = operator
            ?.let { (id, name) ->
                request.copy(processOperatorId = id, processOperatorName = name)
            }
            ?: request
        // Checked again because suspending in withContext gives the shop scope a chance to change
        // and the coroutine a chance to be cancelled.
        ShopDataScope.requireUnchanged(expectedShopToken)
        validate()
        try {
            // The coordinator gets a closure that repeats the full validate and the cancellation
            // check, so it can re-verify at its own commit points.
            return coordinator.submit(
                database = database,
                request = commandRequest,
                expectedShopToken = expectedShopToken,
                validateExecution = {
                    validate()
                    coroutine.ensureActive()
                }
            ).also {
                // A Rejected result is returned normally, but it still triggers recovery with a
                // synthesized IllegalStateException that carries the result.
                if (it is OrderMutationSubmitResult.Rejected) {
                    recoverFailure(IllegalStateException("订单操作被拒绝 result=$it"))
                }
            }
        } catch (failure: Exception) {
            // Recovery runs first and then the original exception, cancellation included, is
            // rethrown unchanged.
            recoverFailure(failure)
            throw failure
        }
    }

    /**
     * A blank session ID or a non-positive order ID throws. A missing coordinator gives a denied
     * result with AUTHORITY_UNAVAILABLE, not an exception.
     */
    suspend fun acquirePaymentSession(
        orderId: Long,
        sessionId: String,
        request: OrderPaymentSessionRequest,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): OrderPaymentSessionAcquireResult {
        require(orderId > 0L) { "支付租约缺少有效订单 ID" }
        require(sessionId.isNotBlank()) { "支付租约缺少会话 ID" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        return (paymentSessionCoordinator ?: return OrderPaymentSessionAcquireResult(
            granted = false,
            failure = OrderPaymentSessionAcquireFailure.AUTHORITY_UNAVAILABLE
        )).acquire(orderId, sessionId, request, expectedShopToken)
    }

    suspend fun releasePaymentSession(
        orderId: Long,
        sessionId: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): Boolean {
        // Invalid arguments return false before the shop scope is checked. A missing coordinator,
        // or a coordinator that answers false, also gives false.
        if (orderId <= 0L || sessionId.isBlank()) return false
        ShopDataScope.requireUnchanged(expectedShopToken)
        return paymentSessionCoordinator?.release(orderId, sessionId, expectedShopToken) == true
    }

    suspend fun upsertPaymentCreationRiskHold(
        hold: PaymentCreationRiskHold,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): Boolean {
        ShopDataScope.requireUnchanged(expectedShopToken)
        // A hold for another shop throws IllegalArgumentException, and a missing coordinator
        // returns false.
        require(hold.shopId == expectedShopToken.shopId) { "支付风险锁店铺作用域不匹配" }
        return paymentCreationRiskHoldCoordinator?.upsert(hold, expectedShopToken) == true
    }

    suspend fun clearPaymentCreationRiskHold(
        orderId: Long,
        clearance: PaymentCreationRiskHoldClearance,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): Boolean {
        // A non-positive order ID returns false without checking the scope or calling the
        // coordinator.
        if (orderId <= 0L) return false
        ShopDataScope.requireUnchanged(expectedShopToken)
        return paymentCreationRiskHoldCoordinator?.clear(
            orderId,
            clearance,
            expectedShopToken
        ) == true
    }

    fun notifyLocalRoleChanged(
        isHost: Boolean?,
        isPos: Boolean,
        masterConnected: Boolean? = null,
        localVersion: String = "",
        masterVersion: String? = null,
        requiresMasterConnection: Boolean = true,
        discoveryConfirmed: Boolean = false
    ) {
        // A master is needed only when isHost is explicitly false and the caller requires a
        // connection; an unknown role (null) needs none.
        val needMaster = requiresMasterConnection && isHost == false
        if (needMaster) CoreOfflineDeviceNotices.clear()
        // The state flows are updated before listeners run, so a listener that reads
        // localHostState or masterCommunicationConnectedState sees the new values.
        _localHostState.value = isHost
        _masterCommunicationConnectedState.value = if (needMaster) masterConnected else null
        localRolePublishedListeners.forEach { listener ->
            try {
                listener()
            } catch (e: Exception) {
                CoreLogger.e(TAG, "本机角色发布回调失败", e)
            }
        }
        // The first argument is true when a master is needed and not confirmed as connected.
        // Example: isHost=false with masterConnected=null or false gives true; isHost=true gives
        // false whatever masterConnected is.
        CoreMasterConnection.update(
            needMaster && masterConnected != true,
            isPos = isPos,
            localVersion = localVersion,
            masterVersion = if (needMaster) masterVersion else null,
            discoveryConfirmed = discoveryConfirmed
        )
    }

    /**
     * Drops every journaled order change and resets both role flows to unknown.
     */
    fun clearLocalRoleState() {
        orderChanges.clear()
        _localHostState.value = null
        _masterCommunicationConnectedState.value = null
        // With an active shop, a null device purpose also counts as a POS device, since only a
        // purpose of type AD compares equal. Without a shop the value is false.
        val posDevice = if (ShopDataScope.currentShopIdOrNull() != null) {
            CoreDevicePurposeLifecycle.current()?.type != BackendDeviceType.AD
        } else false
        // The isPos flag is carried over from the current connection state, because this reset
        // does not know the role.
        CoreMasterConnection.update(
            posDevice,
            isPos = CoreMasterConnection.state.value.isPos
        )
    }

    fun registerApprovalResultListener(listener: OrderApprovalResultListener) {
        approvalResultListeners.add(listener)
    }

    /**
     * Returns true when every listener ran without throwing, which includes the case of no
     * listeners. A CancellationException from a listener is rethrown; any other exception is
     * logged and turns the result false.
     */
    fun notifyApprovalResult(
        detailId: Long,
        approved: Boolean,
        orderId: Long?,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateExecution: () -> Unit = {}
    ): Boolean {
        validateExecution()
        ShopDataScope.requireUnchanged(expectedShopToken)
        val listeners = synchronized(approvalResultListeners) {
            approvalResultListeners.toList()
        }
        var dispatched = true
        listeners.forEach { listener ->
            validateExecution()
            try {
                listener.onApprovalResult(
                    detailId,
                    approved,
                    orderId,
                    expectedShopToken
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    TAG,
                    "approval listener failed shopId=${expectedShopToken.shopId} " +
                        "generation=${expectedShopToken.generation} detailId=$detailId " +
                        "approved=$approved orderId=$orderId listener=${listener.javaClass.name}",
                    error
                )
                dispatched = false
            }
        }
        validateExecution()
        return dispatched
    }

    fun notifyOrderChanged(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderId: Long?,
        validateExecution: () -> Unit = {}
    ): Boolean {
        // A null or non-positive orderId gives an empty list, so the call returns false without
        // touching the revision.
        return notifyOrdersChangedInternal(
            database = database,
            shopToken = shopToken,
            orderIds = listOfNotNull(orderId?.takeIf { it > 0L }),
            validateExecution = validateExecution
        )
    }

    fun notifyOrdersChanged(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderIds: Collection<Long>
    ): Boolean {
        return notifyOrdersChangedInternal(
            database = database,
            shopToken = shopToken,
            orderIds = orderIds
        )
    }

    /**
     * Example: orderIds [3, 3, 0, 5] become [3, 5]. An empty result returns false before any
     * validation, revision or dispatch.
     */
    private fun notifyOrdersChangedInternal(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderIds: Collection<Long>,
        validateExecution: () -> Unit = {}
    ): Boolean {
        val targetOrderIds = orderIds.asSequence()
            .filter { it > 0L }
            .distinct()
            .toList()
        if (targetOrderIds.isEmpty()) return false
        return try {
            validateExecution()
            // The revision advance and the handover change happen only while the token still
            // matches the active shop scope; otherwise withUnchanged throws and the failure is
            // logged below.
            ShopDataScope.withUnchanged(shopToken) {
                advanceOrderRevision(targetOrderIds, shopToken.shopId)
                notifyCommittedOrderPaymentDataChanged(shopToken.shopId)
            }
            // The revision has already advanced at this point, so a false result from dispatch
            // does not roll it back.
            dispatchCommittedOrdersToSync(
                database = database,
                shopToken = shopToken,
                targetOrderIds = targetOrderIds,
                validateExecution = validateExecution
            )
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            logSyncFailure(
                TAG,
                "订单提交后通知未完成，原发送责任保留",
                "orderIds=$targetOrderIds token=$shopToken database=${System.identityHashCode(database)}",
                failure
            )
            false
        }
    }

    @Suppress("unused")
    fun dispatchCommittedOrderToSync(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        orderId: Long,
        validateExecution: () -> Unit = {}
    ): Boolean {
        // Both the order ID and the token's shop ID must be positive, or IllegalArgumentException
        // is thrown.
        require(orderId > 0L && shopToken.shopId > 0L)
        return dispatchCommittedOrdersToSync(
            database = database,
            shopToken = shopToken,
            targetOrderIds = listOf(orderId),
            validateExecution = validateExecution
        )
    }

    private fun dispatchCommittedOrdersToSync(
        database: CoreRoomDatabase,
        shopToken: ShopDataScopeToken,
        targetOrderIds: List<Long>,
        validateExecution: () -> Unit
    ): Boolean {
        // This first check is outside any try, so a failure here reaches the caller before any
        // order is sent.
        validateExecution()
        // The dispatcher is read once, so every order ID in this call goes to the same instance
        // even if another is registered meanwhile.
        val currentDispatcher = dispatcher
        // runCatching keeps a logging failure from stopping dispatch.
        runCatching {
            CoreLogger.i(
                TAG,
                "order sync dispatch orderIds=${targetOrderIds.joinToString()} registered=${currentDispatcher != null}"
            )
            if (currentDispatcher == null) {
                CoreLogger.e(TAG, "order sync dispatcher missing orderIds=${targetOrderIds.joinToString()}")
            }
        }
        // Starts false when no dispatcher is registered, but each ID still runs the checks below,
        // so scope failures are still logged per order.
        var dispatched = currentDispatcher != null
        targetOrderIds.forEach { orderId ->
            try {
                validateExecution()
                ShopDataScope.requireUnchanged(shopToken)
                // A false answer from the dispatcher, or a missing dispatcher, marks the batch as
                // not fully dispatched.
                if (currentDispatcher?.onOrderChanged(database, shopToken, orderId) != true) {
                    dispatched = false
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                logSyncFailure(
                    TAG,
                    "订单提交后分发本次失败",
                    "orderId=$orderId token=$shopToken database=${System.identityHashCode(database)}",
                    failure
                )
                dispatched = false
            }
        }
        // A final check outside the try, so a scope change during the loop still surfaces as an
        // exception.
        validateExecution()
        return dispatched
    }

    fun currentLocalSn(): String {
        return localSnProvider?.invoke().orEmpty().trim()
    }

    fun currentLocalDeviceInfoJson(): String {
        return localDeviceInfoJsonProvider?.invoke().orEmpty().trim()
    }

    /**
     * Both fields must be valid or the call throws; with no listener set, the status is dropped
     * silently.
     */
    fun notifyPeerDeviceOnline(status: PeerDeviceOnlineStatus) {
        require(status.backendDeviceId > 0L) { "分机在线状态缺少有效后台设备 ID" }
        require(status.deviceSn.isNotBlank()) { "分机在线状态缺少有效设备 SN" }
        peerDeviceOnlineListener?.invoke(status)
    }

    /**
     * The listener receives the imported order ID, or null when the import is not tied to one
     * order.
     */
    fun registerRemoteOrderImportedListener(listener: (Long?) -> Unit) {
        remoteOrderImportedListeners += listener
    }

    fun unregisterRemoteOrderImportedListener(listener: (Long?) -> Unit) {
        remoteOrderImportedListeners -= listener
    }

    fun registerRemoteDeskStatusChangedListener(listener: () -> Unit) {
        remoteDeskStatusChangedListeners += listener
    }

    fun unregisterRemoteDeskStatusChangedListener(listener: () -> Unit) {
        remoteDeskStatusChangedListeners -= listener
    }

    fun registerRemoteHandoverChangedListener(listener: () -> Unit) {
        remoteHandoverChangedListeners += listener
    }

    fun unregisterRemoteHandoverChangedListener(listener: () -> Unit) {
        remoteHandoverChangedListeners -= listener
    }

    fun registerMasterDataImportedListener(listener: () -> Unit) {
        masterDataImportedListeners += listener
    }

    fun unregisterMasterDataImportedListener(listener: () -> Unit) {
        masterDataImportedListeners -= listener
    }

    fun registerSettlementConfigChangedListener(listener: () -> Unit) {
        settlementConfigChangedListeners += listener
    }

    fun unregisterSettlementConfigChangedListener(listener: () -> Unit) {
        settlementConfigChangedListeners -= listener
    }

    fun registerInventoryChangedListener(listener: () -> Unit) {
        inventoryChangedListeners += listener
    }

    fun unregisterInventoryChangedListener(listener: () -> Unit) {
        inventoryChangedListeners -= listener
    }

    fun currentMasterDataRevision(): Long = masterDataRevision.get()

    fun currentSettlementConfigRevision(): Long = settlementConfigRevision.get()

    fun currentInventoryRevision(): Long = inventoryRevision.get()

    fun currentOrderRevision(): Long = orderRevision.get()

    /**
     * The shop token is recorded only when committedShopId is given and equals the currently
     * captured shop. Example: active shop 12 with committedShopId 12 records that token, while
     * committedShopId 13, a missing committedShopId or no active shop records null.
     */
    fun advanceOrderRevision(
        changedOrderIds: Collection<Long>? = null,
        committedShopId: Long? = null
    ): Long {
        val shopToken = runCatching { ShopDataScope.captureToken() }
            .getOrNull()
            ?.takeIf { committedShopId != null && it.shopId == committedShopId }
        // Increment, journal entry and StateFlow update share one lock with changedOrderIdsSince
        // and publishCommittedDeskProjection, so no reader sees a revision without its journal
        // entry.
        return synchronized(this) {
            orderRevision.incrementAndGet().also { revision ->
                orderChanges.record(revision, shopToken, changedOrderIds)
                _orderRevisionState.value = revision
            }
        }
    }

    /**
     * Returns null when there is no active shop, when the active shop is not expectedShopId, or
     * when the revision has moved past toRevision, which tells the caller to re-read before asking
     * again.
     */
    fun changedOrderIdsSince(
        expectedShopId: Long,
        fromRevision: Long,
        toRevision: Long
    ): Set<Long>? {
        val shopToken = runCatching { ShopDataScope.captureToken() }
            .getOrNull()
            ?.takeIf { it.shopId == expectedShopId }
            ?: return null
        synchronized(this) {
            if (orderRevision.get() != toRevision) return null
            return orderChanges.changesSince(shopToken, fromRevision, toRevision)
        }
    }

    /** 订单或订单支付数据提交后，对当前店铺推进交接数据变更。 */
    fun notifyCommittedOrderPaymentDataChanged(committedShopId: Long?) {
        // A null or non-positive shop ID is ignored. Otherwise the handover store decides whether
        // the committed shop is the active one.
        committedShopId?.takeIf { it > 0L }?.let { shopId ->
            HandoverDataChangeStore.advanceCommittedChangeIfActiveShop(
                committedShopId = shopId,
                activeShopId = ShopDataScope.currentShopIdOrNull(),
                source = HandoverDataChangeSource.ORDER_PAYMENT
            )
        }
    }

    fun notifyRemoteOrderImported(
        orderId: Long? = null,
        committedShopId: Long? = null,
        validateExecution: () -> Unit = {}
    ): Boolean {
        validateExecution()
        // The revision advances even when orderId is null; the journal then gets null as the
        // changed-ID set.
        advanceOrderRevision(orderId?.let(::listOf), committedShopId)
        return notifyRemoteOrderImportedListenersOnly(orderId, validateExecution)
    }

    /** 只重放已提交订单的纯内存投影，不再递增订单修订版本。 */
    fun notifyRemoteOrderImportedListenersOnly(
        orderId: Long? = null,
        validateExecution: () -> Unit = {}
    ): Boolean {
        validateExecution()
        // The payment projection coordinator is told before the local listeners, so listeners read
        // a projection that already includes the import.
        RemoteConfirmedPaymentProjectionCoordinator.onOrderImported(orderId)
        return notifyCommittedOrderProjectionListeners(orderId, validateExecution)
    }

    fun notifyCommittedOrderProjectionListeners(
        orderId: Long?,
        validateExecution: () -> Unit = {}
    ): Boolean {
        // Validation runs before each listener and once more after all of them. A
        // CancellationException is rethrown, and other throwables that are not Exceptions are
        // wrapped in RuntimeException so logSyncFailure can take them.
        val listeners = synchronized(remoteOrderImportedListeners) {
            remoteOrderImportedListeners.toList()
        }
        return dispatchLocalProjectionListeners(
            listeners = listeners,
            publish = {
                validateExecution()
                it(orderId)
            },
            onFailure = { listener, failure ->
                if (failure is CancellationException) throw failure
                logSyncFailure("OrderSyncBridge", "本机订单投影监听失败", "orderId=$orderId listener=${listener.javaClass.name}", failure as? Exception ?: RuntimeException(failure))
            }
        ).also { validateExecution() }
    }

    fun notifyMasterDataImported() {
        // The Boolean result is discarded, so public callers only learn of failures through the
        // log.
        notifyMasterDataImportedResult()
    }

    private fun notifyMasterDataImportedResult(validateExecution: () -> Unit = {}): Boolean {
        validateExecution()
        // The master-data revision advances before any listener runs, even when none are
        // registered.
        masterDataRevision.incrementAndGet()
        val listeners = synchronized(masterDataImportedListeners) {
            masterDataImportedListeners.toList()
        }
        return dispatchLocalProjectionListeners(
            listeners = listeners,
            publish = {
                validateExecution()
                it()
            }
        ) { listener, failure ->
            if (failure is CancellationException) throw failure
            logListenerFailure("master_data", listener, failure)
        }.also { validateExecution() }
    }

    fun notifySettlementConfigChanged() {
        // runCatching catches every throwable here, CancellationException included, and no
        // validation or result is involved, unlike the projection paths.
        settlementConfigRevision.incrementAndGet()
        val listeners = synchronized(settlementConfigChangedListeners) {
            settlementConfigChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching { listener() }.onFailure {
                logListenerFailure("settlement_config", listener, it)
            }
        }
    }

    fun notifyRemoteDeskStatusChanged(validateExecution: () -> Unit = {}): Boolean =
        notifyRemoteDeskStatusChangedResult(validateExecution)

    private fun notifyRemoteDeskStatusChangedResult(validateExecution: () -> Unit = {}): Boolean {
        validateExecution()
        val listeners = synchronized(remoteDeskStatusChangedListeners) {
            remoteDeskStatusChangedListeners.toList()
        }
        return dispatchLocalProjectionListeners(
            listeners = listeners,
            publish = {
                validateExecution()
                it()
            },
            onFailure = { listener, failure ->
                if (failure is CancellationException) throw failure
                logSyncFailure("OrderSyncBridge", "本机桌态投影监听失败", "listener=${listener.javaClass.name}", failure as? Exception ?: RuntimeException(failure))
            }
        ).also { validateExecution() }
    }

    /**
     * Checks the execution first, then requires the token to still be the published binding of the
     * shop scope.
     */
    internal fun validatePublishedDeskProjection(
        validateExecution: () -> Unit,
        token: ShopDataScopeToken
    ) {
        validateExecution()
        ShopDataScope.requirePublishedBinding(token)
    }

    internal fun publishCommittedDeskProjection(
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): Boolean {
        validatePublishedDeskProjection(validateExecution, token)
        // The same lock as advanceOrderRevision, but the given token is recorded directly with a
        // null changed-ID set, and only while the token is the published binding.
        synchronized(this) {
            ShopDataScope.withPublishedBinding(token) {
                val revision = orderRevision.incrementAndGet()
                orderChanges.record(revision, token, null)
                _orderRevisionState.value = revision
            }
        }
        // Desk listeners and order listeners both run even if the first group reports failure; the
        // result is true only if both complete.
        val desksCompleted = notifyRemoteDeskStatusChangedResult {
            validatePublishedDeskProjection(validateExecution, token)
        }
        val ordersCompleted = notifyCommittedOrderProjectionListeners(orderId = null) {
            validatePublishedDeskProjection(validateExecution, token)
        }
        validatePublishedDeskProjection(validateExecution, token)
        return desksCompleted && ordersCompleted
    }

    internal fun validateRecoveredLocalProjection(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Advances the order revision for the token's shop, then bumps master data, desks and orders
     * in that order. All three groups run regardless of earlier results, and the combined result
     * is true only when each completes.
     */
    internal fun publishRecoveredLocalProjection(token: ShopDataScopeToken): Boolean {
        ShopDataScope.withUnchanged(token) {
            advanceOrderRevision(committedShopId = token.shopId)
        }
        val masterCompleted = notifyMasterDataImportedResult {
            validateRecoveredLocalProjection(token)
        }
        val deskCompleted = notifyRemoteDeskStatusChangedResult {
            validateRecoveredLocalProjection(token)
        }
        val ordersCompleted = notifyCommittedOrderProjectionListeners(orderId = null) {
            validateRecoveredLocalProjection(token)
        }
        validateRecoveredLocalProjection(token)
        return masterCompleted && deskCompleted && ordersCompleted
    }

    /**
     * Handover has no revision counter, so this only fans out to a snapshot of the listeners and
     * logs their failures.
     */
    fun notifyRemoteHandoverChanged() {
        val listeners = synchronized(remoteHandoverChangedListeners) {
            remoteHandoverChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching { listener() }.onFailure {
                logListenerFailure("handover", listener, it)
            }
        }
    }

    fun notifyInventoryChanged() {
        // Incremented before listeners run, so a listener that reads currentInventoryRevision sees
        // the new value.
        inventoryRevision.incrementAndGet()
        val listeners = synchronized(inventoryChangedListeners) {
            inventoryChangedListeners.toList()
        }
        listeners.forEach { listener ->
            runCatching { listener() }.onFailure {
                logListenerFailure("inventory", listener, it)
            }
        }
    }

    private fun logListenerFailure(
        event: String,
        listener: Any,
        failure: Throwable,
        orderId: Long? = null
    ) {
        // The active shop ID is read when the failure is logged, which can differ from the shop
        // active when the event began.
        CoreLogger.e(
            TAG,
            "sync listener failed event=$event activeShopId=${ShopDataScope.currentShopIdOrNull()} " +
                "orderId=$orderId listener=${listener.javaClass.name}",
            failure
        )
    }

    /**
     * The default expectedShopId is evaluated at call time and throws when no shop is active. With
     * no dispatcher registered, the result has an empty string and three empty lists.
     */
    suspend fun dispatchBusinessMessage(
        type: BusinessMessageType,
        body: String = "",
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
        expectedShopId: Long = ShopDataScope.requireCurrentShopId(),
        expectedShopToken: ShopDataScopeToken? = null,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
        validateExecution: (() -> Unit)? = null
    ): CoreBusinessMessageDispatchResult {
        validateExecution?.invoke()
        expectedShopToken?.also {
            // An explicit token must name the same shop as expectedShopId and must still match the
            // scope; without a token only the shop ID is forwarded.
            require(it.shopId == expectedShopId) { "业务消息店铺参数与代际令牌不一致" }
            ShopDataScope.requireUnchanged(it)
        }
        return businessMessageDispatcher?.dispatchBusinessMessage(
            type = type,
            body = body,
            orderId = orderId,
            tableId = tableId,
            businessKey = businessKey,
            shopId = expectedShopId,
            shopToken = expectedShopToken,
            database = database,
            validateExecution = validateExecution
        ) ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun requestMasterDataFromMaster(): CoreBusinessMessageDispatchResult {
        // Returns an empty result when no dispatcher is registered, unlike syncStoreConfiguration
        // and the employee and advertisement requests below, which throw.
        return masterDataSyncCommandDispatcher?.requestMasterDataFromMaster()
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun syncStoreConfiguration(
        requestedItems: Set<RealDataSyncTask>,
        onProgress: suspend (StoreConfigurationSyncProgress) -> Unit
    ) {
        // Throws IllegalStateException when no dispatcher is registered, and progress is reported
        // only through onProgress.
        checkNotNull(masterDataSyncCommandDispatcher) { "店铺资料同步分发器尚未初始化" }
            .syncStoreConfiguration(requestedItems, onProgress)
    }

    suspend fun requestLatestEmployeeData(): CoreBusinessMessageDispatchResult {
        return checkNotNull(masterDataSyncCommandDispatcher) { "员工同步分发器尚未初始化" }
            .requestLatestEmployeeData()
    }

    suspend fun requestLatestAdvertisementData(): CoreBusinessMessageDispatchResult {
        return checkNotNull(masterDataSyncCommandDispatcher) { "广告同步分发器尚未初始化" }
            .requestLatestAdvertisementData()
    }

    suspend fun requestLatestDeskDataFromMaster(): CoreBusinessMessageDispatchResult {
        // Like the peer refresh, device switch and device update calls below, this gives the same
        // empty result when no dispatcher is registered, so callers must treat an empty result as
        // not sent.
        return masterDataSyncCommandDispatcher?.requestLatestDeskDataFromMaster()
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun refreshSyncPeers(): CoreBusinessMessageDispatchResult {
        return masterDataSyncCommandDispatcher?.refreshSyncPeers()
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    /**
     * targetSn is forwarded as given, with no blank check in this method.
     */
    suspend fun switchMasterDevice(targetSn: String): CoreBusinessMessageDispatchResult {
        return masterDataSyncCommandDispatcher?.switchMasterDevice(targetSn)
            ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun switchLocalDeviceType(
        expectedDeviceSn: String,
        expectedShopToken: ShopDataScopeToken,
        deviceTypeCode: String
    ): CoreBusinessMessageDispatchResult {
        // The expected SN and token are passed through for the dispatcher to check against the
        // local device and shop scope.
        return masterDataSyncCommandDispatcher?.switchLocalDeviceType(
            expectedDeviceSn = expectedDeviceSn,
            expectedShopToken = expectedShopToken,
            deviceTypeCode = deviceTypeCode
        ) ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }

    suspend fun updateLocalDeviceDisplayName(
        expectedDeviceSn: String,
        expectedShopToken: ShopDataScopeToken,
        displayName: String
    ): CoreBusinessMessageDispatchResult {
        return masterDataSyncCommandDispatcher?.updateLocalDeviceDisplayName(
            expectedDeviceSn = expectedDeviceSn,
            expectedShopToken = expectedShopToken,
            displayName = displayName
        ) ?: CoreBusinessMessageDispatchResult("", emptyList(), emptyList(), emptyList())
    }
}
