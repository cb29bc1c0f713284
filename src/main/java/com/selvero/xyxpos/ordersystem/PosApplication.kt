/*
 * Starts up the POS process and installs the hooks that shared core singletons call back into for
 * the rest of its life. onCreate runs a fixed sequence of named steps, each timed and guarded by
 * runStartupStep; these register providers and listeners on network, shop scope, order sync and
 * queue singletons and launch long-running work on applicationScope. Business message handlers for
 * table status snapshots, device announcements, staff login and data reset are registered with
 * OrderSyncTaskService, which calls them as messages arrive. Two pieces of mutable state are
 * shared across these paths: foregroundActivityRef, kept by the lifecycle tracker and used to open
 * the login screen after a forced logout, and orderReportingBlockedByAuthoritativeCheck, read by
 * both order reporting gates. Access tokens are refreshed by a blocking activation check whose
 * result is confirmed and persisted only while the captured shop scope and device identity stay
 * unchanged.
 */
package com.selvero.xyxpos.ordersystem

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.selvero.xyxpos.core.app.CoreApplicationInitializer
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.DeskLifecycleStatus
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskStatusReportQueue
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.DeskCommandResultFacts
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateSync
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderProcessStore
import com.selvero.xyxpos.core.data.order.OrderProcessUploadQueue
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderSyncDispatcher
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthorityPolicy
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersion
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.reset.BusinessDataResetLocalExtensionCleaner
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.publishShopContextIndependently
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForceLogoutPayload
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.data.staff.StaffLoginMessageCodec
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BaseApiService
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreBackendConnectivityInterceptor
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreNetworkConfig
import com.selvero.xyxpos.core.network.CoreNetworkDefaultHeaders
import com.selvero.xyxpos.core.network.CoreNetworkDefaultParams
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.screenlock.AppScreenLockBridge
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.device.CoreMasterConnectionPresentation
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge
import com.selvero.xyxpos.core.ui.topbar.PosTopBarRecoveryDialogBridge
import com.selvero.xyxpos.core.update.CoreAppUpdateMonitor
import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.kds.KdsReminderStore
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.ordersystem.activation.parseActivationResponse
import com.selvero.xyxpos.ordersystem.activation.startDeviceTokenRenewal
import com.selvero.xyxpos.ordersystem.device.DeviceBackendHostReporter
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.DeviceLocalUploadManager
import com.selvero.xyxpos.ordersystem.device.DeviceMasterSwitchCoordinator
import com.selvero.xyxpos.ordersystem.device.DevicePurposeTransientState
import com.selvero.xyxpos.ordersystem.device.DeviceRemoteRepository
import com.selvero.xyxpos.ordersystem.device.forLocalLanAnnouncement
import com.selvero.xyxpos.ordersystem.device.resolveTrustedDeviceBindingIdentity
import com.selvero.xyxpos.ordersystem.device.runBlockedDeviceExit
import com.selvero.xyxpos.ordersystem.device.toBackendDeviceType
import com.selvero.xyxpos.ordersystem.device.toDeviceRemoteInfo
import com.selvero.xyxpos.ordersystem.device.toJsonObject
import com.selvero.xyxpos.ordersystem.lock.AppScreenLockActivity
import com.selvero.xyxpos.ordersystem.lock.AppScreenLockLauncher
import com.selvero.xyxpos.ordersystem.lock.AppScreenOffReceiver
import com.selvero.xyxpos.ordersystem.permission.AppPermissionHelper
import com.selvero.xyxpos.ordersystem.realdata.RealDataMqttRefreshService
import com.selvero.xyxpos.pos.dialog.OrderApproveFlowDialog
import com.selvero.xyxpos.pos.handover.MasterHandoverPlanner
import com.selvero.xyxpos.pos.orderlist.StoreOrderRuntimeBridge
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.ui.SelfScreenOffReceiver
import com.selvero.xyxpos.setting.UsbPrinterSetupPresenter
import com.selvero.xyxpos.setting.dialog.RecoveryTasksDialog
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.message.BusinessMessageHandler
import com.selvero.xyxpos.sync.model.requiresStaffLogin
import com.selvero.xyxpos.sync.order.OrderReportTerminalPolicy
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.order.captureBusinessExecutionOrigin
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Application singleton for the process; its internal members are reachable from same-module
 * objects that receive this instance, such as the staff login handlers, the master data dispatcher
 * and the device runtime adapter built in onCreate.
 */
class PosApplication : Application() {
    /**
     * Registered screen-off receivers; null means not yet registered, and the register functions
     * return early when a receiver is already held.
     */
    private var appScreenOffReceiver: AppScreenOffReceiver? = null
    private var selfScreenOffReceiver: SelfScreenOffReceiver? = null

    /**
     * Weak reference to the most recently resumed activity, so a finished activity can still be
     * garbage collected; it is used as the launch context after a forced logout, with the
     * application context as the fallback when it is null or cleared.
     */
    @Volatile
    private var foregroundActivityRef: WeakReference<Activity>? = null

    /**
     * Number of activities that are started but not yet stopped; a move from 0 to 1 marks the app
     * coming to the foreground.
     */
    private var startedActivityCount = 0

    /**
     * When true, canCurrentDeviceReportOrders returns false and the order process upload guard
     * throws CancellationException, so both order reporting paths stop while it is set.
     */
    @Volatile
    internal var orderReportingBlockedByAuthoritativeCheck: Boolean = false

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; work runs on
     * Dispatchers.Default unless a launch names another dispatcher, and the failure handler tagged
     * PosApplication receives uncaught failures of launched coroutines.
     */
    internal val applicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + CoreCoroutineFailures.handler("PosApplication")
    )


    /**
     * Broadcast action and extra used by hideNav: the extra keyed "cmd" carries either "show" or
     * "hide".
     */
    private val judgeNavigation = "com.fenravel.action.CONTROL_STATUSBAR"
    private val showExtraName = "cmd"
    private val showExtra = "show"
    private val hideExtra = "hide"

    override fun attachBaseContext(base: Context) {
        // 在 attachBaseContext 阶段装配语言上下文，使 Application 的资源使用当前语言。
        super.attachBaseContext(LanguageManager.attachApplication(base))
    }

    override fun onCreate() {
        // Taken before super.onCreate so the final application_on_create_end log covers the whole
        // method, including the unguarded calls.
        val applicationOnCreateStartedAt = SystemClock.elapsedRealtime()
        super.onCreate()
        // Not wrapped in runStartupStep, so an exception here is not checked against storage and
        // leaves onCreate at once.
        CoreDatabaseManager.prepare(this)
        // The tracker is registered before any activity is started, so startedActivityCount and
        // foregroundActivityRef see every activity of the process.
        runStartupStep("track foreground activity") {
            registerForegroundActivityTracker()
            UsbPrinterSetupPresenter(this, applicationScope).start()
        }

        val sharedBasicsStartedAt = SystemClock.elapsedRealtime()
        // Language is already applied in attachBaseContext, so initLanguage is false; this call is
        // outside runStartupStep, so it gets its own cost log below and any exception ends
        // onCreate.
        CoreApplicationInitializer.initSharedBasics(
            context = this,
            crashProcessSuffix = "app",
            initLanguage = false,
            registerNetworkMonitor = true
        )
        CoreLogger.perf(
            STARTUP_TAG,
            "application_step name=init shared basics cost=${SystemClock.elapsedRealtime() - sharedBasicsStartedAt}ms"
        )
        // The lock handler lets core code request a lock through AppScreenLockLauncher; both
        // screen-off receivers are registered in the same step, so a failure skips either both or
        // the rest of them.
        runStartupStep("init app screen lock") {
            AppScreenLockStore.initialize(this)
            AppScreenLockBridge.registerLockHandler { context -> AppScreenLockLauncher.lockNow(context) }
            registerAppScreenOffReceiver()
            registerSelfScreenOffReceiver()
        }
        // Outside any startup step, so its failure is not subject to the low-storage skip.
        DevicePurposeTransientState.install(this)
        runStartupStep("prewarm POS background") {
            applicationScope.launch {
                prewarmPosBackground(this@PosApplication)
            }
        }
        runStartupStep("register language listener") {
            // Each language change is forwarded to the speech engine so spoken prompts follow the
            // UI language.
            LanguageManager.registerLanguageChangedListener { language ->
                AruzeSpeechManager.updateLanguage(language)
            }
        }

        // The bound shop snapshot is filled before the provider below is registered, so the first
        // provider read by ShopInfoManager can already see it.
        runStartupStep("init bound shop snapshot") {
            DeviceBindingStore.initializeBoundShopIdSnapshot(this)
        }
        ShopInfoManager.registerBoundShopIdProvider {
            DeviceBindingStore.peekBoundShopId()
        }
        // Every bound shop change is forwarded to the order runtime with the new shop id; the old
        // id is ignored.
        DeviceBindingStore.registerBoundShopChangedListener { _, newShopId ->
            StoreOrderRuntimeBridge.onShopChanged(newShopId)
        }
        // Runs for each published shop context; the current scope token is captured and must
        // already carry the published shop id, otherwise the require throws out of the listener
        // and nothing is published.
        ShopInfoManager.registerShopContextChangedListener { shopId, shopName ->
            val publishedShopId = shopId
            val expectedToken = ShopDataScope.captureToken()
            require(expectedToken.shopId == publishedShopId) { "店铺刷新回调身份已失效 shopId=$publishedShopId" }
            // The first lambda checks that the captured scope has not changed; the others publish
            // to the binding store, both report queues and the order process store, and the
            // trailing callback logs the step name and error for any step that fails.
            publishShopContextIndependently(
                { ShopDataScope.requireUnchanged(expectedToken) },
                { DeviceBindingStore.updateShopContext(this, publishedShopId, shopName) },
                { OrderReportQueue.onShopContextChanged(publishedShopId) },
                { DeskStatusReportQueue.onShopContextChanged(publishedShopId) },
                {
                    // Memory is cleared before the upload queue is woken, both inside one step, so
                    // the woken queue does not read entries held in memory from before the change.
                    OrderProcessStore.clearMemory()
                    OrderProcessUploadQueue.wakeUp()
                }
            ) { step, error ->
                CoreLogger.e("ShopContext", "host shop context publish failed shopId=$publishedShopId step=$step", error)
            }
        }

        // A function reference, so the headers provider reads the current shop id at request time
        // and may get null when no shop is scoped.
        val networkShopIdProvider = ShopDataScope::currentShopIdOrNull

        // Sets the composable that core UI shows as the master connection screen.
        CoreMasterConnectionPresentation.screen = `ComposableSingletonsPosApplicationKt`.masterConnectionScreen

        runStartupStep("init network") {
            // Initialized before CoreNetwork.init inside the same step.
            DeviceMasterSwitchCoordinator.initialize(this)
            // The access token provider reads the stored token per request, and the refresher
            // calls refreshAccessToken, which blocks and returns null on any non-cancellation
            // failure.
            CoreNetwork.init(
                context = this,
                config = CoreNetworkConfig(
                    baseUrl = resolveDefaultBaseUrl(),
                    enableLogging = true,
                    enableCache = false,
                    enableRetry = true,
                    enableMock = false,
                    enableCookie = false,
                    defaultHeaders = mapOf(
                        "App-Env" to "PROD",
                        "App-Country" to "OUV"
                    ),
                    defaultHeadersProvider = CoreNetworkDefaultHeaders.provider(this, networkShopIdProvider),
                    defaultParamsProvider = CoreNetworkDefaultParams.provider(),
                    accessTokenEnabled = true,
                    accessTokenProvider = {
                        CoreAccessTokenStore.getAccessToken(this@PosApplication)
                    },
                    accessTokenRefresher = {
                        refreshAccessToken()
                    },
                    businessInterceptors = listOf(
                        CoreBackendConnectivityInterceptor()
                    )
                )
            )

            // Started after network init and not awaited, so requests issued before it finishes
            // may still see the stored token as it was.
            applicationScope.launch {
                CoreAccessTokenStore.sanitizeInvalidStoredToken(this@PosApplication)
            }
        }

        runStartupStep("start background device token renewal") {
            applicationScope.startDeviceTokenRenewal()
        }
        // The first coroutine backfills the watermark, then refreshes permissions and remote staff
        // logs only when the runtime state says host; a null state counts as not host.
        runStartupStep("start isHost permission data") {
            applicationScope.launch(Dispatchers.IO) {
                OrderEventScanRepository.backfillDirtyWatermarkIfNeeded(this@PosApplication)
                if (OrderSyncTaskService.currentLocalRuntimeState()?.isHost == true) {
                    // A failed permission refresh is logged, and the remote log refresh still
                    // runs.
                    runCatching {
                        PosRolePermissionRepository.requestRefresh()
                    }.onFailure { error ->
                        CoreLogger.e(STARTUP_TAG, "refresh permission snapshot failed", error)
                    }
                    StaffOperationLogRepository.refreshRemoteLogsIfOnline(this@PosApplication)
                }
            }
            // Runs in parallel with the coroutine above, with no ordering between them.
            applicationScope.launch(Dispatchers.IO) {
                startupIdentityAndPermissions(this@PosApplication)
            }
        }
        runStartupStep("prewarm menu card style") {
            applicationScope.launch {
                loadStartupCardStyle(this@PosApplication)
            }
        }
        runStartupStep("prewarm menu icons") {
            applicationScope.launch {
                prewarmMenuIcons(this@PosApplication)
            }
        }
        // The update monitor starts synchronously; each launch below is an independent coroutine,
        // and only the connectivity work is ordered: watchNetworkRecovery starts after the
        // first-frame wait returns.
        runStartupStep("schedule connectivity monitor") {
            CoreAppUpdateMonitor.start(this)
            applicationScope.launch {
                AwaitFirstFrameAndStartConnectivity(this@PosApplication).execute()
                watchNetworkRecovery(applicationScope)
            }
            applicationScope.launch {
                recoverBackgroundPrintQueue()
            }
            applicationScope.launch {
                runStartupDataChannel(applicationScope)
            }
            applicationScope.launch {
                recoverInventoryReport()
            }
            applicationScope.launch {
                collectPendingOrderReportTasks()
            }
        }

        runStartupStep("schedule database") {
            applicationScope.launch(Dispatchers.IO) {
                warmUpStartupCaches(applicationScope)
            }
        }
        runStartupStep("schedule core cache warmup") {
            CoreCacheWarmupCoordinator.start()
        }

        runStartupStep("init order report queue") {
            // Reporting starts after ORDER_REPORT_START_DELAY_MILLIS (5000 ms), and each run is
            // gated by canCurrentDeviceReportOrders.
            OrderReportQueue.initialize(this, ORDER_REPORT_START_DELAY_MILLIS, ::canCurrentDeviceReportOrders)
            DeskStatusReportQueue.initialize(this)
            // Besides the local SN provider and the same gate, the queue gets a factory that turns
            // a token into a guard; the guard restores the captured execution origin, then throws
            // CancellationException when reporting is blocked or the runtime state is not host
            // (null included).
            OrderProcessUploadQueue.initialize(
                { OrderSyncTaskService.currentLocalSn() },
                ::canCurrentDeviceReportOrders
            ) { token ->
                val restoreExecutionOrigin = captureBusinessExecutionOrigin(token)
                // 每次执行前恢复原执行上下文，并确认本机仍是有效主机。
                val guard = {
                    restoreExecutionOrigin()
                    if (orderReportingBlockedByAuthoritativeCheck ||
                        (OrderSyncTaskService.currentLocalRuntimeState()?.isHost != true)
                    ) throw CancellationException(
                        "流程上报原主机资格已失效 token=$token"
                    )
                }
                // Called once before it is returned, so a device that is no longer host fails when
                // the guard is created and never gets a usable guard.
                guard()
                guard
            }
        }
        runStartupStep("init recovery task state") {
            // The delivery and takeout recovery stores are cleared at each startup on IO, in
            // parallel and unordered with each other.
            applicationScope.launch(Dispatchers.IO) {
                DeliveryRecoveryTaskStore.clearAndNotify()
            }
            applicationScope.launch(Dispatchers.IO) {
                TakeoutRecoveryTaskStore.clearAndNotify()
            }
            applicationScope.launch {
                // Each shop id emitted by the refresh flow drops that shop's cached takeout
                // platform session.
                takeoutPlatformRefreshFlow.collect { shopId ->
                    TakeoutPlatformAuthStore.invalidateSessionCache(shopId)
                }
            }
        }
        runStartupStep("register recovery task dialog") {
            // Core top bar code gets the recovery dialog content from this bridge; onDismiss is
            // passed through unchanged.
            PosTopBarRecoveryDialogBridge.register { onDismiss ->
                RecoveryTasksDialog(onDismiss = onDismiss)
            }
        }
        runStartupStep("register approval dialog") {
            PosTopBarApprovalDialogBridge.register(
                deviceTypeProvider = {
                    val backendType = OrderSyncTaskService.currentLocalRuntimeState()
                        ?.deviceType
                        ?.toBackendDeviceType()
                    BackendDeviceType.fromValue(backendType) ?: BackendDeviceType.SERVER
                },
                content = { initialDetailId, singleBatchOnly, onDismiss ->
                    OrderApproveFlowDialog(
                        initialDetailId = initialDetailId,
                        singleBatchOnly = singleBatchOnly,
                        onDismiss = onDismiss
                    )
                }
            )
        }

        runStartupStep("observe dining queue configuration") {
            applicationScope.launch {
                observeDiningQueueConfig()
            }
            applicationScope.launch {
                observeDiningQueueReset()
            }
        }
        runStartupStep("start data channel after device binding") {
            // Delivery MQTT listening starts on IO without waiting for device binding in this
            // coroutine.
            applicationScope.launch(Dispatchers.IO) {
                DeliveryMqttRefreshService.startListening(this@PosApplication)
            }
        }
        runStartupStep("start printer auto registrar") {
            applicationScope.launch(Dispatchers.IO) {
                schedulePrinterAutoRegistrars(this@PosApplication)
            }
        }
        runStartupStep("schedule speech") {
            applicationScope.launch(Dispatchers.IO) {
                scheduleSpeechInit(this@PosApplication)
            }
        }
        runStartupStep("schedule DMS background service") {
            applicationScope.launch(Dispatchers.IO) {
                scheduleDmsBackgroundStart(this@PosApplication)
            }
        }

        // These three initializers run synchronously on the main thread, in this order.
        runStartupStep("init font scale") {
            AppFontScaleStore.init(this)
        }
        runStartupStep("init card background") {
            AppCardBackgroundStore.init(this)
        }
        runStartupStep("init permission helper") {
            AppPermissionHelper.init(this)
        }

        runStartupStep("register order sync bridge") {
            // Returns false when either the database or the shop scope token is missing, so the
            // caller knows the change was not queued; otherwise it launches the enqueue and
            // returns true before the enqueue runs.
            OrderSyncBridge.register(object : OrderSyncDispatcher {
                override fun onOrderChanged(database: CoreRoomDatabase?, shopScopeToken: ShopDataScopeToken?, orderId: Long): Boolean {
                CoreLogger.i(
                    STARTUP_TAG,
                    "order sync dispatcher invoked orderId=$orderId token=$shopScopeToken database=${System.identityHashCode(database)}"
                )
                if (database == null || shopScopeToken == null) return false
                applicationScope.launch { OrderSyncTaskService.enqueueOrderSync(database, shopScopeToken, orderId) }
                return true
            } })
            OrderSyncBridge.registerBusinessMessageDispatcher(BusinessMessageDispatcherAdapter)
            OrderSyncBridge.registerPaymentSessionCoordinator(OrderPaymentSessionCoordinatorAdapter())
            OrderSyncBridge.registerMasterDataSyncCommandDispatcher(
                PosMasterDataSyncCommandDispatcher(this)
            )
            // Read on demand, so it follows the sync service's current SN.
            OrderSyncBridge.localSnProvider = {
                OrderSyncTaskService.currentLocalSn()
            }
            OrderSyncBridge.localServingMasterChangedListener = { serving ->
                handleServingRoleChanged(serving)
            }
            // Only a change to host schedules the pending local device upload; losing host does
            // nothing here.
            OrderSyncBridge.localHostChangedListener = { isHost ->
                if (isHost) DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(this)
            }
            // Each serving master conflict schedules a host report to the backend.
            OrderSyncBridge.servingMasterConflictListener = {
                DeviceBackendHostReporter.schedule(this, "serving_master_conflict")
            }
            // Yields an empty string when there is no binding, when offline continuation is not
            // allowed or when any step of the chain returns null; otherwise the binding, adjusted
            // with the current type, host flag, display name and free data bytes, is serialized to
            // JSON.
            OrderSyncBridge.localDeviceInfoJsonProvider = {
                val boundInfo = DeviceBindingStore
                    .load(this)
                    ?.takeIf { ActivationRepository.canContinueOffline(this) }
                val displayName = OrderSyncTaskService.currentLocalDisplayName()
                val deviceType = OrderSyncTaskService.currentLocalDeviceType()
                val announcedInfo = boundInfo
                    ?.forLocalLanAnnouncement(
                        localType = deviceType,
                        localHost = OrderSyncTaskService.currentLocalIsHost(),
                        localDisplayName = displayName
                    )
                    ?.copy(
                        remainingMemory = CoreStorageSpaceMonitor.availableDataBytes(this)
                    )
                    ?.toJsonObject()
                announcedInfo?.toJSONString().orEmpty()
            }
            // Each online notice from a peer is forwarded with its backend device id and remaining
            // memory.
            OrderSyncBridge.peerDeviceOnlineListener = { payload ->
                RealDataMqttRefreshService.reportPeerDeviceOnline(
                    this,
                    payload.backendDeviceId,
                    payload.remainingMemory
                )
            }
            CoreDeviceRuntimeBridge.registerProvider(DeviceRuntimeProviderAdapter(this))
        }
        runStartupStep("init order sync task service") {
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
            // context; CLEAR_TASK removes every other activity in the task, so only the unbound
            // screen remains.
            OrderSyncTaskService.registerDeviceUnbindNoticeHandler {
                val intent = Intent(this, DeviceUnboundActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                startActivity(intent)
            }
            OrderSyncTaskService.initialize(this, false)
            // Observation starts after the service is initialized.
            DeviceLocalUploadManager.observeMasterConnection(this)
            applicationScope.launch(Dispatchers.IO) {
                // Reloads the bound shop snapshot on IO after the service starts; it already ran
                // synchronously near the top of onCreate.
                DeviceBindingStore.initializeBoundShopIdSnapshot(this@PosApplication)
            }
        }
        runStartupStep("register business message handlers") {
            // Speech is prepared and given its device type source before the handlers that may
            // speak are registered.
            AruzeSpeechManager.prepare(this)
            AruzeSpeechManager.registerDeviceTypeProvider {
                OrderSyncTaskService.currentLocalDeviceType()?.toBackendDeviceType()
            }
            // All handlers are registered after OrderSyncTaskService.initialize; messages routed
            // before this point find no handler here.
            registerSpeechBusinessMessageHandlers()
            registerTableStatusBusinessMessageHandlers()
            registerHandoverBusinessMessageHandlers()
            registerDeviceBusinessMessageHandlers()
            registerStaffLoginBusinessMessageHandlers()
            registerBusinessDataResetHandler()
        }
        runStartupStep("hide navigation bar") {
            // Sends the hide broadcast on every process start.
            hideNav(true)
        }
        CoreLogger.perf(
            STARTUP_TAG,
            "application_on_create_end cost=${SystemClock.elapsedRealtime() - applicationOnCreateStartedAt}ms"
        )
    }


    /**
     * Runs one startup step synchronously and always logs its cost from the finally block;
     * failures inside coroutines the step launches are not seen here.
     */
    private fun runStartupStep(stepName: String, action: () -> Unit) {
        val startedAt = SystemClock.elapsedRealtime()
        try {
            action()
        } catch (error: Throwable) {
            CoreLogger.e(STARTUP_TAG, "$stepName failed", error)
            // Asks the storage monitor to show a low-space notice for this step and reports
            // whether one was shown.
            val storageNoticeShown = CoreStorageSpaceMonitor.notifyLowSpace(
                context = this,
                operation = "startup_step_$stepName",
                error = error
            )
            // The failure is rethrown, ending onCreate, only when no notice was shown and storage
            // has enough space; for example a step that fails on a full disk shows the notice and
            // is skipped, while the same failure with free space crashes startup.
            if (!storageNoticeShown && CoreStorageSpaceMonitor.hasEnoughSpace(this)) {
                throw error
            }
            CoreLogger.w(STARTUP_TAG, "$stepName skipped after low storage failure")
        } finally {
            CoreLogger.perf(
                STARTUP_TAG,
                "application_step name=$stepName cost=${SystemClock.elapsedRealtime() - startedAt}ms"
            )
        }
    }


    private fun registerForegroundActivityTracker() {
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityStarted(activity: Activity) {
                // Read before the increment: going from 0 to 1 triggers the takeout sync below,
                // going from 1 to 2 does not.
                val becameForeground = startedActivityCount == 0
                startedActivityCount += 1
                if (becameForeground) {
                    applicationScope.launch(Dispatchers.IO) {
                        // A queued heartbeat is flushed instead of sending a new foreground
                        // recovery report; exactly one of the two runs per foreground transition.
                        if (TakeoutAuthSyncQueueStore.hasPendingHeartbeat()) {
                            TakeoutAuthSyncDispatcher.requestFlush()
                        } else {
                            TakeoutAuthSyncHeartbeatReporter.reportAfterForegroundRecovery(this@PosApplication)
                        }
                    }
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Every resume replaces the reference, so it follows the activity the user sees.
                foregroundActivityRef = WeakReference(activity)
                // The lock activity itself is excluded so that showing the lock screen does not
                // launch the lock screen again.
                if (activity !is AppScreenLockActivity) {
                    AppScreenLockLauncher.showIfLocked(activity)
                }
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the paused activity is still the one stored, so a resume of
                // another activity that already replaced it is kept.
                if (foregroundActivityRef?.get() === activity) {
                    foregroundActivityRef = null
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped at 0 so a stop without a counted start cannot make the count negative
                // and hide the next foreground transition.
                startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                // Same identity check as in onActivityPaused, for activities destroyed without a
                // later resume.
                if (foregroundActivityRef?.get() === activity) {
                    foregroundActivityRef = null
                }
            }
        })
    }

    // 注册运行期息屏监听；息屏广播只能通过动态注册接收。
    private fun registerAppScreenOffReceiver() {
        // Registration happens at most once per process; the field is set only after
        // registerReceiver returns.
        if (appScreenOffReceiver != null) return
        val receiver = AppScreenOffReceiver()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // On API 33 and up RECEIVER_NOT_EXPORTED is passed, so only the system and this app can
        // deliver to the receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        appScreenOffReceiver = receiver
    }

    // 注册自助点餐专用息屏监听。
    private fun registerSelfScreenOffReceiver() {
        // Registered separately from the app receiver, so each screen-off broadcast reaches both
        // receivers.
        if (selfScreenOffReceiver != null) return
        val receiver = SelfScreenOffReceiver()
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        selfScreenOffReceiver = receiver
    }

    private fun resolveDefaultBaseUrl(): String {
        return PosNetworkConfig.defaultBaseUrl(this)
    }


    private fun registerSpeechBusinessMessageHandlers() {
        // UNLIMITED capacity means trySend does not fail for a full buffer; getOrThrow still
        // throws if the channel is closed, and that throws inside the KdsStateSync callback.
        val channel = Channel<Pair<KdsStateSnapshot, ShopDataScopeToken>>(Channel.UNLIMITED)
        // A single consumer on IO receives the accepted KDS facts with their scope tokens in the
        // order they were sent.
        applicationScope.launch(Dispatchers.IO) {
            consumeStateNotices(channel)
        }
        KdsStateSync.onAccepted = { fact, token ->
            channel.trySend(fact to token).getOrThrow()
        }
        // One handler instance serves both the remark change and KDS event message types.
        val handler = SpeechBusinessMessageHandler(this)
        listOf(
            BusinessMessageType.ORDER_REMARK_CHANGED,
            BusinessMessageType.KDS_ORDER_EVENT
        ).forEach { messageType ->
            OrderSyncTaskService.registerBusinessMessageHandler(messageType, handler)
        }
    }

    private fun registerTableStatusBusinessMessageHandlers() {
        val snapshotHandler = object : BusinessMessageHandler {
            override suspend fun handle(message: BusinessMessage) {
                try {
                    // Messages without a receipt scope token, or for a shop other than the one
                    // they were received under, are dropped without error.
                    val receivedShopScopeToken = message.receivedShopScopeToken ?: return
                    if (message.shopId != receivedShopScopeToken.shopId) return
                    ShopDataScope.requireUnchanged(receivedShopScopeToken)
                    // The snapshot is applied to the database it was received with, not to
                    // whatever database is current.
                    val receivedDatabase = requireNotNull(message.receivedDatabase) { "桌态消息缺少原收件数据库" }
                    // validateExecution checks that this coroutine is still active and that the
                    // receipt scope is still the published binding; it runs here, during the apply
                    // and before recording command result failures.
                    val executionContext = currentCoroutineContext()
                    fun validateExecution() {
                        executionContext.ensureActive()
                        ShopDataScope.requirePublishedBinding(receivedShopScopeToken)
                    }
                    validateExecution()
                    val root = JSON.parseObject(message.body)
                    val action = root?.getString("action").orEmpty()
                    // 携带桌台命令结果时，发送方必须是当前桌态快照的权威主机。
                    if (root?.containsKey("deskCommandFacts") == true) {
                        // With no current authority, leaderSn is null and never matches, so any
                        // message carrying command facts is rejected and the failure is logged and
                        // rethrown below.
                        require(
                            OrderSyncBridge.resolveTableStatusSnapshotAuthority(
                                receivedShopScopeToken
                            )?.leaderSn == message.sourceSn
                        )
                    }
                    // Failures of single records and status entries are collected instead of
                    // thrown, so valid records still apply; they are checked together after the
                    // apply.
                    val parseFailures = mutableListOf<Exception>()
                    fun parseSnapshotRecords(array: JSONArray): List<DeskInfoUtil.RemoteDeskStatusMutation> =
                        array.mapNotNull { item ->
                            try {
                                val record = requireNotNull(DeskInfoUtil.parseDeskRecordPayload(item)) {
                                    "桌台快照记录无法解析 raw=${JSON.toJSONString(item)}"
                                }
                                buildIncomingTableStatusMutation(record)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                parseFailures += error
                                CoreLogger.e(
                                    STARTUP_TAG,
                                    "table snapshot record parse failed action=$action raw=${JSON.toJSONString(item)}",
                                    error
                                )
                                null
                            }
                        }
                    // Only full snapshots are accepted; any other action throws and goes to the
                    // failure log below.
                    require(action == "FULL_SNAPSHOT") {
                        "不支持的桌态协议 action=$action body=${message.body}"
                    }
                    // Authority is optional here; missing shopId or epoch read as 0 and missing
                    // strings as empty, since fastjson getLongValue yields 0 for absent keys.
                    val authority = root?.getJSONObject("authority")?.let { value ->
                        TableStatusSnapshotAuthority(
                            shopId = value.getLongValue("shopId"),
                            leaderSn = value.getString("leaderSn").orEmpty(),
                            epoch = value.getLongValue("epoch"),
                            leaseId = value.getString("leaseId").orEmpty()
                        )
                    }
                    val currentAuthority = OrderSyncBridge.resolveTableStatusSnapshotAuthority(
                        receivedShopScopeToken
                    )
                    // The elvis applies only when root is null; the value is used only in the
                    // rejection log.
                    val snapshotCreatedAtMillis = root
                        ?.getLongValue("snapshotCreatedAtMillis")
                        ?: 0L
                    // A missing sequence throws IllegalArgumentException before the policy is
                    // consulted.
                    val snapshotSequence = requireNotNull(
                        root?.getLong("snapshotSequence")
                    )
                    // A rejected snapshot is logged and the handler returns normally, so it does
                    // not count as a failed message.
                    if (!TableStatusSnapshotAuthorityPolicy.accepts(
                            authority,
                            currentAuthority,
                            message.sourceSn,
                            snapshotSequence
                        )
                    ) {
                        CoreLogger.w(
                            STARTUP_TAG,
                            "table status snapshot rejected source=${message.sourceSn} " +
                                "incoming=$authority current=$currentAuthority " +
                                "snapshotSequence=$snapshotSequence " +
                                "snapshotAt=$snapshotCreatedAtMillis " +
                                "messageAt=${message.createdAtMillis}"
                        )
                        return
                    }
                    val recordArray = root?.getJSONArray("records") ?: JSONArray()
                    // Terminal unordered records are added before the regular records, so the
                    // mutation list keeps that order.
                    val mutations = buildList {
                        if (action == "FULL_SNAPSHOT") {
                            addAll(
                                parseSnapshotRecords(
                                    root?.getJSONArray("terminalUnorderedRecords")
                                        ?: JSONArray()
                                )
                            )
                        }
                        addAll(parseSnapshotRecords(recordArray))
                    }
                    val snapshotStatuses = (root
                        ?.getJSONObject("useStatusByDeskId")
                        ?.entries
                        ?: emptySet())
                        .mapNotNull { entry ->
                            try {
                                // Keys must parse to a positive id: "12" gives 12, while "0" or
                                // "abc" records a failure and skips the entry.
                                val deskId = requireNotNull(entry.key.toLongOrNull()?.takeIf { it > 0L })
                                deskId to DeskStatusEnum.fromValue(entry.value?.toString())
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                parseFailures += error
                                CoreLogger.e(
                                    STARTUP_TAG,
                                    "table snapshot status parse failed entry=$entry",
                                    error
                                )
                                null
                            }
                        }
                        .toMap()
                    try {
                        // An accepted snapshot without authority throws here; the finally block
                        // still requests a publication.
                        val snapshotAuthority = requireNotNull(authority)
                        // The progress callback ignores its count, and the version pairs the
                        // snapshot authority with its sequence.
                        val result = DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
                            receivedDatabase,
                            mutations,
                            snapshotStatuses,
                            receivedShopScopeToken,
                            { _: Int -> },
                            ::validateExecution,
                            TableStatusSnapshotVersion(snapshotAuthority, snapshotSequence)
                        )
                        // Requested after the apply and again in finally, so a publication request
                        // also follows a failure anywhere in the try block.
                        DeskViewPublicationStore.request(
                            receivedDatabase,
                            receivedShopScopeToken
                        )
                        val commandResultFailures = mutableListOf<Exception>()
                        try {
                            // Command facts are applied only while execution is valid and the
                            // current authority still equals the snapshot's authority.
                            root?.getJSONObject("deskCommandFacts")?.let { payload ->
                                DeskCommandResultFacts.applyBroadcast(
                                    receivedDatabase,
                                    payload,
                                    receivedShopScopeToken
                                ) {
                                    validateExecution()
                                    require(
                                        OrderSyncBridge.resolveTableStatusSnapshotAuthority(
                                            receivedShopScopeToken
                                        ) == snapshotAuthority
                                    )
                                }
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            // Checked before recording, so a cancelled coroutine or a rebound
                            // scope throws instead of being stored as a command failure.
                            validateExecution()
                            commandResultFailures += error
                        }
                        // Parse, apply and command result failures are handed over together; the
                        // success log is written only if this call returns.
                        SyncFailureIsolation.requireComplete(
                            parseFailures + result.failures + commandResultFailures
                        )
                        CoreLogger.i(STARTUP_TAG, "table status message applied action=$action")
                    } finally {
                        DeskViewPublicationStore.request(
                            receivedDatabase,
                            receivedShopScopeToken
                        )
                    }
                } catch (error: Exception) {
                    // Cancellation leaves unlogged; other errors are logged with the message id,
                    // shop, source, token and body, then rethrown so the dispatcher sees the
                    // failure.
                    if (error is CancellationException) throw error
                    logSyncFailure(
                        STARTUP_TAG,
                        "table status message apply failed messageId=${message.messageId} " +
                            "shopId=${message.shopId} source=${message.sourceSn} " +
                            "token=${message.receivedShopScopeToken}",
                        message.body,
                        error
                    )
                    throw error
                }
            }
        }
        // Sync requests go to a separate handler object; snapshots go to the handler above.
        val requestHandler = TableStatusRequestHandler
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.TABLE_STATUS_CHANGED,
            snapshotHandler
        )
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.TABLE_STATUS_SYNC_REQUEST,
            requestHandler
        )
    }

    private fun buildIncomingTableStatusMutation(record: DeskRecordEntity): DeskInfoUtil.RemoteDeskStatusMutation {
        // A missing or non-positive desk id yields an empty status map; the record still goes into
        // the mutation.
        val deskId = record.deskId?.takeIf { it > 0L }
        val statuses = deskId
            ?.let { mapOf(it to resolveBusinessMessageDeskStatus(record)) }
            .orEmpty()
        return DeskInfoUtil.RemoteDeskStatusMutation(record, statuses)
    }

    // 待清台优先；已关台视为空桌；无流转状态时按是否已有订单区分就餐中与使用中。
    private fun resolveBusinessMessageDeskStatus(record: DeskRecordEntity): DeskStatusEnum {
        // Matched case-insensitively against each lifecycle status's stored value; an unknown flow
        // status gives null.
        val lifecycleStatus = DeskLifecycleStatus.entries.firstOrNull { status ->
            status.storageValue.equals(record.deskFlowStatus, ignoreCase = true)
        }
        if (lifecycleStatus == DeskLifecycleStatus.TO_BE_CLEANED) {
            return DeskStatusEnum.TO_BE_CLEANED
        }
        if (!record.closeTime.isNullOrBlank()) {
            return DeskStatusEnum.EMPTY
        }
        // Example: no flow status, blank close time and orderId 42 gives DINING; orderId null or 0
        // gives USING.
        val resolvedStatus = lifecycleStatus
            ?: if ((record.orderId ?: 0L) > 0L) DeskLifecycleStatus.DINING else DeskLifecycleStatus.USING
        return DeskStatusEnum.fromLifecycleStatus(resolvedStatus)
    }

    private fun registerHandoverBusinessMessageHandlers() {
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
            HandoverBusinessMessageHandler
        )
        // Installed between the two handler registrations, after the role permission handler.
        MasterHandoverPlanner.install()
        val changedHandler = ChangedHandoverBusinessMessageHandler
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.HANDOVER_CHANGED,
            changedHandler
        )
    }

    private fun registerDeviceBusinessMessageHandlers() {
        val handler = object : BusinessMessageHandler {
            override suspend fun handle(message: BusinessMessage) {
                // Falls back to the current scope token when the message carries none.
                val receivedShopScopeToken = message.receivedShopScopeToken ?: ShopDataScope.captureToken()
                val remoteInfo = runCatching {
                    val root = JSON.parseObject(message.body)
                    // The announcement's top-level sn must equal the sending node; a mismatch is
                    // logged and skipped, leaving the discovery record in place.
                    if (root?.getString("sn") != message.sourceSn) {
                        CoreLogger.w(
                            "DeviceIdentity",
                            "设备公告不含匹配的节点身份，保留发现记录 source=${message.sourceSn} body=${message.body}"
                        )
                        return@runCatching null
                    }
                    // A nested deviceInfo object is preferred over the root; the payload needs a
                    // non-blank sn and an isLocal key to be converted.
                    val source = root
                        ?.getJSONObject("deviceInfo")
                        ?: root
                        ?: return@runCatching null
                    source.takeIf { payload ->
                        payload.getString("sn").isNullOrBlank().not() &&
                            payload.containsKey("isLocal")
                    }?.toDeviceRemoteInfo()
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                }.getOrNull()
                    ?: return
                // The device must belong to the scoped shop and its sn must equal the sender;
                // otherwise the announcement is ignored.
                val scopedRemoteInfo = remoteInfo.takeIf {
                    it.deptId == receivedShopScopeToken.shopId && it.sn == message.sourceSn
                } ?: return
                // Only the online mark runs under the unchanged-scope check; the binding updates
                // below run after it.
                ShopDataScope.withUnchanged(receivedShopScopeToken) {
                    CoreDeviceOnlineStore.markOnline(
                        this@PosApplication,
                        scopedRemoteInfo.sn,
                        "",
                        scopedRemoteInfo.id,
                        displayName = scopedRemoteInfo.name
                    )
                }
                // A local device is stored and its upload scheduled; any other device with this sn
                // is removed from local devices.
                if (scopedRemoteInfo.isLocal) {
                    DeviceBindingStore.upsertLocalDevice(this@PosApplication, scopedRemoteInfo)
                    DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(this@PosApplication)
                } else {
                    DeviceBindingStore.removeLocalDevice(
                        context = this@PosApplication,
                        sn = scopedRemoteInfo.sn
                    )
                }
            }
        }
        OrderSyncTaskService.registerBusinessMessageHandler(
            type = BusinessMessageType.DEVICE_LIST_CHANGED,
            handler = handler
        )
    }

    private fun registerBusinessDataResetHandler() {
        BusinessDataResetManager.registerLocalExtensionCleaner(object : BusinessDataResetLocalExtensionCleaner {
            // The returned snapshot string is later passed back to clear as its compensation
            // argument.
            override suspend fun capture(shopScopeToken: ShopDataScopeToken): String =
                KdsReminderStore.captureResetSnapshot(this@PosApplication, shopScopeToken)

            override suspend fun clear(
                shopScopeToken: ShopDataScopeToken,
                compensation: String
            ): Boolean = KdsReminderStore.clearResetSnapshot(
                this@PosApplication,
                shopScopeToken,
                compensation
            )
        })
        val handler = BusinessDataResetHandler
        OrderSyncTaskService.registerBusinessMessageHandler(
            type = BusinessMessageType.BUSINESS_DATA_RESET,
            handler = handler
        )
    }

    private fun registerStaffLoginBusinessMessageHandlers() {
        // Claim and snapshot messages go to handler classes built with this application; force
        // logout is handled inline.
        val claimHandler = StaffLoginClaimHandler(this)
        val forceLogoutHandler = object : BusinessMessageHandler {
            override suspend fun handle(message: BusinessMessage) {
                // Bodies that do not decode are ignored, as are notices whose login SN is not the
                // sender.
                val payload = StaffLoginMessageCodec.decodeForceLogout(message.body) ?: return
                if (payload.loginSn != message.sourceSn) return
                applyStaffForcedLogout(payload)
            }
        }
        val snapshotHandler = StaffLoginSnapshotHandler(this)
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.STAFF_LOGIN_CLAIM,
            claimHandler
        )
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.STAFF_FORCE_LOGOUT,
            forceLogoutHandler
        )
        OrderSyncTaskService.registerBusinessMessageHandler(
            BusinessMessageType.STAFF_SESSION_SNAPSHOT,
            snapshotHandler
        )
    }


    internal suspend fun applyStaffForcedLogout(payload: StaffForceLogoutPayload) {
        // Only device types that require staff login react; other devices ignore forced logout.
        if (OrderSyncTaskService.currentLocalDeviceType()?.requiresStaffLogin() != true) return
        val localSn = currentStaffLoginSn()
        // A blank local SN, or a notice from this device's own login SN, is ignored so a device
        // never logs itself out.
        if (localSn.isBlank() || payload.loginSn == localSn) return
        val currentSession = PosStaffSession.loadCurrentLoginSession() ?: return
        // 只清理消息声明的失效会话，本机已换成新会话时不处理。
        if (currentSession.staffId != payload.staffId || currentSession.sessionId != payload.expectedSessionId) return

        // Example: notice for staff 7, session "A", login SN "S2" on device "S1" with current
        // session 7/"A" clears it; a current session "B" is left alone.
        val cleared = PosStaffSession.clearCurrentStaffIfMatches(
            staffId = payload.staffId,
            expectedSessionId = payload.expectedSessionId
        )
        if (!cleared) return
        // Removing the session from the sync service may fail; that is logged, and the notice is
        // still saved.
        runCatching {
            OrderSyncTaskService.removeStaffLoginSession(
                staffId = currentSession.staffId,
                sessionId = currentSession.sessionId,
                sn = currentSession.sn,
                reason = "FORCED_LOGOUT"
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(STARTUP_TAG, "remove forced staff session failed", error)
        }
        runCatching {
            PosStaffSession.saveForcedLogoutNotice(
                notice = StaffForcedLogoutNotice(
                    shopId = currentSession.shopId,
                    staffId = payload.staffId,
                    staffName = payload.staffName.ifBlank { currentSession.staffName },
                    loginDeviceName = payload.loginDeviceName,
                    createdAtMillis = System.currentTimeMillis()
                ),
                isCurrent = {
                    OrderSyncTaskService.currentLocalDeviceType()?.requiresStaffLogin() == true
                }
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(STARTUP_TAG, "save forced logout notice failed", error)
        }
        CoreLogger.w(
            STARTUP_TAG,
            "staff forced logout staffId=${payload.staffId}, oldSession=${payload.expectedSessionId}, newSn=${payload.loginSn}"
        )
        // The login screen is opened on the main thread, after the session is already cleared.
        applicationScope.launch(Dispatchers.Main) {
            openLoginAfterStaffForcedLogout()
        }
    }


    internal suspend fun sendStaffForceLogout(
        targetSn: String,
        payload: StaffForceLogoutPayload,
        businessKey: String
    ) {
        // A blank target sends nothing; failures are logged as warnings and not rethrown, apart
        // from cancellation.
        if (targetSn.isBlank()) return
        runCatching {
            OrderSyncTaskService.dispatchBusinessMessage(
                type = BusinessMessageType.STAFF_FORCE_LOGOUT,
                body = StaffLoginMessageCodec.encodeForceLogout(payload),
                targetSns = setOf(targetSn),
                businessKey = businessKey
            )
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.w(
                STARTUP_TAG,
                "send staff force logout failed target=$targetSn error=${error.message.orEmpty()}"
            )
        }
    }

    private fun openLoginAfterStaffForcedLogout() {
        // Re-checked because this runs later on the main thread and the device type may have
        // changed.
        if (OrderSyncTaskService.currentLocalDeviceType()?.requiresStaffLogin() != true) return
        try {
            // NEW_TASK with CLEAR_TASK clears the current back stack, so the user cannot navigate
            // back into the logged-out session.
            JumpCenter.jumpWithFlags(
                context = foregroundActivityRef?.get() ?: this,
                uri = RouterConfig.loginActivityUri(),
                flags = intArrayOf(
                    Intent.FLAG_ACTIVITY_NEW_TASK,
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            )
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            CoreLogger.e(STARTUP_TAG, "open login after staff forced logout failed", error)
        }
    }

    internal suspend fun leaveAuthoritativelyBlockedDevice(
        clearData: Boolean,
        expectedGeneration: Long
    ) {
        // The exit generation starts at the expected one; a completed cleanup moves it on.
        val exitGeneration = Ref.LongRef().apply { element = expectedGeneration }
        // The three steps stop real-data refresh, clear device data when clearData is set and
        // redirect to activation, sharing exitGeneration; the callback logs the failing step
        // together with clearData.
        runBlockedDeviceExit(
            { stopRealDataRefreshInGeneration(this, exitGeneration) },
            { clearDeviceDataForDeactivation(clearData, this, expectedGeneration, exitGeneration) },
            { redirectBlockedDeviceToActivation(this, exitGeneration) }
        ) { step, error ->
            CoreLogger.e(
                STARTUP_TAG,
                "退出已失效设备身份失败 step=$step clearData=$clearData",
                error
            )
        }
    }

    /**
     * Prefers the sync service's SN and falls back to the hardware SN when it is blank.
     */
    internal fun currentStaffLoginSn(): String = OrderSyncTaskService.currentLocalSn()
        .ifBlank { DeviceIdentifierUtils.getDeviceSn(this) }

    /**
     * Falls back to the default device display name when the sync service has none.
     */
    internal fun currentStaffLoginDeviceName(): String = OrderSyncTaskService.currentLocalDisplayName()
        .ifBlank { DeviceIdentifierUtils.defaultDeviceDisplayName() }

    internal fun canCurrentDeviceReportOrders(): Boolean {
        // Reporting requires: not blocked, a runtime state, a ready host role, no reserved handoff
        // (a null check counts as not reserved) and a verified binding.
        if (orderReportingBlockedByAuthoritativeCheck) return false
        val runtimeState = OrderSyncTaskService.currentLocalRuntimeState() ?: return false
        return runtimeState.roleReady &&
            runtimeState.isHost == true &&
            MasterBusinessHandoff.isReserved?.invoke() != true &&
            runCatching {
                // 重新核对物理设备身份与当前店铺绑定，任一失败即不允许上报。
                val executionShopScopeToken = ShopDataScope.captureToken()
                val boundStrictSnapshot = DeviceBindingStore.loadStrictFieldSnapshot(this)
                    ?: return@runCatching false
                // The cached SN is used when present, otherwise the SN is read again; it is
                // trimmed before matching the binding.
                val localIdentity = DeviceIdentifierUtils.cachedDeviceSn()
                    .ifBlank { DeviceIdentifierUtils.getDeviceSn(this) }
                    .trim()
                boundStrictSnapshot.resolveTrustedDeviceBindingIdentity(
                    executionShopScopeToken.shopId,
                    localIdentity
                ) ?: return@runCatching false
                val role = OrderSyncTaskService.currentLocalDeviceType()
                    ?: return@runCatching false
                // Throws if the shop scope changed during the check, which turns the result into
                // false.
                ShopDataScope.requireUnchanged(executionShopScopeToken)
                OrderReportTerminalPolicy.canReportOrders(role)
            }.onFailure { error ->
                if (error is CancellationException) throw error
            }.getOrDefault(false)
    }

    /**
     * Example: staffId 15 and requestId "r1" give "staff-login-15-r1".
     */
    internal fun buildStaffLoginBusinessKey(
        staffId: Long,
        requestId: String
    ): String = "staff-login-" +
            staffId +
            "-" +
            requestId

    /**
     * Exposes the private extension below to other code in the module.
     */
    internal fun winsStaffLoginConflictAgainst(session: PosStaffLoginSession, other: PosStaffLoginSession): Boolean =
        session.winsStaffLoginConflictAgainst(other)

    /**
     * 较晚发起的会话胜出；发起时间相同时依次按设备 SN、会话 ID 决定稳定胜负。
     */
    private fun PosStaffLoginSession.winsStaffLoginConflictAgainst(
        other: PosStaffLoginSession
    ): Boolean {
        // 缺少发起时间的会话视为落败。
        if (other.startedAtMillis <= 0L) return true
        // Reached only when other has a positive start time, so when neither has one, the receiver
        // wins.
        if (startedAtMillis <= 0L) return false
        if (startedAtMillis != other.startedAtMillis) {
            return startedAtMillis > other.startedAtMillis
        }
        // Plain string comparison by character code, so "S9" beats "S10" because '9' is greater
        // than '1'.
        val loginSnOrder = sn.compareTo(other.sn)
        if (loginSnOrder != 0) return loginSnOrder > 0
        return sessionId.compareTo(other.sessionId) > 0
    }

    fun hideNav(isHide:Boolean){
        // Sent from the application context as a broadcast without an explicit target, carrying
        // the cmd extra; true sends "hide", false sends "show".
        val intent = Intent()
        intent.setAction(judgeNavigation)
        if (isHide){
            intent.putExtra(showExtraName, hideExtra)
        }else{
            intent.putExtra(showExtraName, showExtra)
        }
        sendBroadcast(intent)
    }


    /**
     * Blocks the calling thread through blockingFirst and runBlocking, so callers must not be on
     * the main thread; it returns the new token, or null when the device is inactive, the token is
     * blank or any step fails.
     */
    private fun refreshAccessToken(): String? {
        try {
            // The scope token, base URL and SN captured here are compared again after the request,
            // and a change to any of them discards the result.
            val executionShopScopeToken = ShopDataScope.captureToken()
            val baseUrl = CoreNetwork.currentBaseUrl()
            val sn = DeviceIdentifierUtils.awaitDeviceSn(this)
            // Taken before the request, so the token's expiry is passed relative to the moment the
            // request started.
            val startedAt = SystemClock.elapsedRealtime()
            val service = CoreNetwork.createService(BaseApiService::class.java, baseUrl)
            val response = service.checkDeviceActiveStatus(
                number = sn,
                clientType = "mobile"
            ).blockingFirst().let { rawPayload ->
                parseActivationResponse(
                    body = rawPayload,
                    failureMessage = getString(com.selvero.xyxpos.core.R.string.activation_fetch_failed_message),
                    hardwareSn = sn
                )
            }
            // An inactive response or a blank token returns null without changing the stored
            // token.
            val activeToken = response.accessToken.takeIf { response.active && it.isNotBlank() }
                ?: return null

            if (CoreNetwork.currentBaseUrl() != baseUrl) {
                // Throws IllegalStateException, which the catch below turns into null.
                check(false) { "TOKEN_ENDPOINT_CHANGED" }
            }
            runBlocking(Dispatchers.IO) {
                // The verified binding must be present; a null binding throws and the refresh
                // returns null.
                DeviceRemoteRepository.confirmBusinessTokenShop(
                    context = this@PosApplication,
                    verified = requireNotNull(response.verifiedBinding),
                    expectedToken = executionShopScopeToken
                )
            }
            // Device SN and base URL are checked again inside the unchanged-scope block, just
            // before the token is confirmed.
            val confirmation = ShopDataScope.withUnchanged(executionShopScopeToken) {
                if (DeviceIdentifierUtils.cachedDeviceSn() != sn) error("TOKEN_DEVICE_IDENTITY_CHANGED")
                if (CoreNetwork.currentBaseUrl() != baseUrl) error("TOKEN_ENDPOINT_CHANGED")
                CoreAccessTokenStore.confirmOAuthAccessToken(
                    accessToken = activeToken,
                    expiresInSeconds = response.expiresInSeconds,
                    requestStartedAtElapsedRealtime = startedAt
                )
            }
            // Persistence happens in the background, and beforeApply re-checks the scope and SN
            // when it applies; the token is returned without waiting for it.
            CoreAccessTokenStore.persistInBackground(
                context = this,
                confirmation = confirmation,
                reason = "refresh token=$executionShopScopeToken sn=$sn",
                beforeApply = {
                    ShopDataScope.requireUnchanged(executionShopScopeToken)
                    // 持久化前再次确认设备身份未变。
                    if (DeviceIdentifierUtils.cachedDeviceSn() != sn) error("TOKEN_DEVICE_IDENTITY_CHANGED")
                }
            )
            return activeToken
        } catch (error: Exception) {
            // Cancellation is rethrown; every other exception is logged and yields null, so the
            // network layer gets no token.
            if (error is CancellationException) throw error
            CoreLogger.e(STARTUP_TAG, "refreshAccessToken failed", error)
            return null
        }
    }

    private companion object {
        /**
         * Tag for all startup cost and failure logs written by this class.
         */
        const val STARTUP_TAG = "AppStartupTrace"
        const val POS_BACKGROUND_PREWARM_DELAY_MILLIS = 1000L
        const val MENU_ICON_PREWARM_DELAY_MILLIS = 750L
        const val DATA_CHANNEL_START_DELAY_MILLIS = 2000L
        /**
         * Passed to OrderReportQueue.initialize as its start delay: 5000 ms.
         */
        const val ORDER_REPORT_START_DELAY_MILLIS = 5000L
        const val RECOVERY_CACHE_DELAY_MILLIS = 6000L
        const val PRINTER_START_DELAY_MILLIS = 7000L
        const val SPEECH_START_DELAY_MILLIS = 8000L
        const val DMS_START_DELAY_MILLIS = 9000L
    }
}
