/*
 * Runs the dining queue screen on a staff POS and on a dedicated queue terminal, which is
 * recognised from the launch intent's data URI. While the activity is started, each shop-scope
 * binding generation resets the per-scope state and loads the queue view, either from the local
 * repository or through the remote read hook, depending on order-mutation authority. It then
 * serves two conflated channels: refreshRequests reloads with a forced remote read plus a config
 * refresh, and localChanges reloads without forcing. User actions run through mutate, which marks
 * the page busy and posts a local change afterwards. submit gives queue commands request ids that
 * survive recreation, and isCurrent guards every state write made after a suspension.
 */
package com.selvero.xyxpos.pos.diningqueue

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.businesstime.formatBusinessDate
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandResult
import com.selvero.xyxpos.core.diningqueue.DiningQueueDesk
import com.selvero.xyxpos.core.diningqueue.DiningQueueIssued
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.diningqueue.DiningQueueRuntime
import com.selvero.xyxpos.core.diningqueue.DiningQueueTerminalShopStore
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.diningqueue.DiningQueueView
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.pickup.PickupScreenSettingsDialog
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.order.ConfirmedOpenDeskPageSnapshot
import com.selvero.xyxpos.pos.pickup.PickupTopBarAction
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import org.json.JSONObject
import com.selvero.xyxpos.core.R as coreR
import com.selvero.xyxpos.corebase.R as coreBaseR

/**
 * Renders a top-bar tab label. A null onClick leaves it as plain text with no click target. A
 * clickable tab gets a minimum height of 44 scaled units. A selected tab is fully opaque, larger
 * and medium weight.
 */
@Composable
private fun QueueTab(
    text: String,
    selected: Boolean,
    onClick: (() -> Unit)?
) {
    QueueText(
        text = text,
        modifier = if (onClick == null) {
            Modifier
        } else {
            Modifier
                .clickable(onClick = onClick)
                .heightIn(min = sdpAtLeast(44, 44f))
                .wrapContentHeight()
        },
        color = Color.White.copy(alpha = if (selected) 1f else 0.70f),
        fontSize = if (selected) ssp(42) else ssp(32),
        weight = if (selected) FontWeight.Medium else FontWeight.Normal
    )
}

class DiningQueueActivity : BasePosActivity() {
    override val autoOpenOrderApprovalDialogEnabled = false
    /**
     * The base activity manages peripherals, and shows the account avatar, only on a staff POS,
     * never on the queue terminal; the avatar is also hidden during self-service.
     */
    override val managesPosPeripherals: Boolean
        get() = !queueTerminal
    override val topBarAccountAvatarVisible: Boolean
        get() = !queueTerminal && !selfService

    /**
     * Computed once, on first access; no thread-safe lazy is used, so it must be read from the
     * main thread.
     */
    private val queueTerminal by lazy(LazyThreadSafetyMode.NONE) {
        intent.data == RouterConfig.diningQueueTerminalActivityUri()
    }
    private val repository = DiningQueueRepository
    /**
     * Conflated, so any number of sends before the collector runs collapse into one pending
     * reload.
     */
    internal val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    internal val localChanges = Channel<Unit>(Channel.CONFLATED)
    /**
     * Compose state, so every write recomposes the screen. Writes made after a suspension are done
     * only when isCurrent confirms the token.
     */
    internal var page by mutableStateOf(DiningQueuePageState())
    /**
     * The shop scope the page shows, replaced only by the collector in onCreate. While it is null,
     * most actions return at once.
     */
    internal var token: ShopDataScopeToken? = null
    /**
     * elapsedRealtime of the last remote view read, where zero means none has been made. publish
     * uses it to throttle non-forced remote reads.
     */
    internal var remoteReadAt = 0L
    internal var input by mutableStateOf(DiningQueueInput())
    internal var prompt: DiningQueuePrompt? by mutableStateOf(null)
    /**
     * Staff login session id while a staff POS is in customer self-service. Leaving that mode
     * needs the return dialog to verify this session.
     */
    internal var selfSession: String? by mutableStateOf(null)
    /**
     * Terminal counterpart of selfSession, flipped only by switchTerminalMode.
     */
    private var terminalCustomerMode by mutableStateOf(false)
    private var returnRequested by mutableStateOf(false)
    private var voiceSettings by mutableStateOf(false)
    internal var voice by mutableStateOf(DiningQueueVoice())
    internal var screenSettings: List<PickupScreenConfig>? by mutableStateOf(null)
    /**
     * Business date paired with the token it was read for, so the top bar can reject a date read
     * for another scope.
     */
    internal var terminalBusinessDay by mutableStateOf<Pair<ShopDataScopeToken, String?>?>(null)
    internal var terminalReceiptShopInfo: DiningQueueReceiptShopInfo? = null
    /**
     * Maps a command with an empty id to the same command carrying its assigned request id. An
     * entry is removed only after a successful submit, so repeating a failed action with the same
     * inputs reuses the id.
     */
    internal val retryCommands = LinkedHashMap<DiningQueueCommand, DiningQueueCommand>()
    /**
     * Held in a field so that the same instance is unregistered in onDestroy. A role change asks
     * for a full refresh.
     */
    private val roleChanged: () -> Unit = { refreshRequests.trySend(Unit) }
    override val compactPortraitTopBar: Boolean
        get() = queueTerminal
    override val requiresStaffAuthorization: Boolean
        get() = !queueTerminal
    /**
     * True in terminal customer mode, and also while a staff POS has a self-service session.
     */
    private val selfService: Boolean
        get() = terminalCustomerMode || selfSession != null

    /**
     * On the terminal the network button opens the system Wi-Fi settings instead of the base
     * behaviour.
     */
    override fun openTopBarNetworkSettings(): Boolean =
        if (queueTerminal) openSystemSettings(android.provider.Settings.ACTION_WIFI_SETTINGS) else super.openTopBarNetworkSettings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrderSyncBridge.registerLocalRolePublishedListener(roleChanged)
        selfSession = savedInstanceState?.getString(SELF_SESSION)
        // A saved customer mode is restored only on a terminal; on a staff POS it stays false.
        terminalCustomerMode = queueTerminal && savedInstanceState?.getBoolean(TERMINAL_CUSTOMER_MODE) == true
        savedInstanceState?.getStringArrayList(PENDING_COMMANDS)?.forEach {
            // Restored commands are keyed by a copy with an empty id, the same key submit
            // builds, so a retry after recreation reuses the saved request id.
            DiningQueueCommand.decode(JSONObject(it)).let { command ->
                retryCommands[command.copy(id = "")] = command
            }
        }
        // Loading waits for the first frame, then runs only while the activity is STARTED.
        // collectLatest cancels the previous generation's loops when the binding generation
        // changes.
        lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ShopDataScope.bindingGenerationState.collectLatest {
                    // With no capturable token, this generation is skipped and the page keeps its
                    // previous state.
                    val next = ShopDataScope.captureTokenOrNull() ?: return@collectLatest
                    if (token != next) {
                        // Restored retries are only kept for the shop scope they were saved with.
                        val restored = savedInstanceState != null &&
                            savedInstanceState.getLong(PENDING_SHOP) == next.shopId &&
                            savedInstanceState.getLong(PENDING_GENERATION) == next.generation
                        // Saved retries survive only for the first token after recreation, and
                        // only if the saved shop id and generation match it. Example: saved shop 7
                        // with generation 3 and a first token of shop 7, generation 3 keeps them.
                        // A first token with generation 4, or any later scope switch, clears them.
                        if (token != null || !restored) retryCommands.clear()
                        token = next
                        remoteReadAt = 0L
                        terminalBusinessDay = null
                        terminalReceiptShopInfo = null
                        // A fresh page state drops the loaded flag, the selected queue and the
                        // history tab, so nothing from the old scope stays on screen.
                        page = DiningQueuePageState()
                    }
                    // The first load forces a remote read, and the config refresh follows; when
                    // that refresh completes in time it posts a local change.
                    load(next, true)
                    refreshRemote(next)
                    // Keeps this generation suspended here. The refresh loop runs as a child while
                    // the local-change loop runs in the body, and both end when collectLatest
                    // cancels them.
                    coroutineScope {
                        launch {
                            for (request in refreshRequests) {
                                load(next, true)
                                refreshRemote(next)
                            }
                        }
                        for (change in localChanges) load(next, false)
                    }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELF_SESSION, selfSession)
        outState.putBoolean(TERMINAL_CUSTOMER_MODE, terminalCustomerMode)
        // Pending commands are saved together with the token's shop id and generation, and only
        // when a token exists, so onCreate can match them to the scope.
        token?.let {
            outState.putLong(PENDING_SHOP, it.shopId)
            outState.putLong(PENDING_GENERATION, it.generation)
            outState.putStringArrayList(
                PENDING_COMMANDS,
                ArrayList(retryCommands.values.map { command -> command.encode().toString() })
            )
        }
    }

    override fun onDestroy() {
        OrderSyncBridge.unregisterLocalRolePublishedListener(roleChanged)
        super.onDestroy()
    }

    /**
     * Wraps publish so that a failure marks the page refreshFailed and recomputes writable, for
     * the current scope only. Cancellation is rethrown so that lifecycle and collectLatest can
     * stop the coroutine.
     */
    internal suspend fun load(current: ShopDataScopeToken, forceRemote: Boolean) {
        try {
            publish(current, forceRemote)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "排队资料刷新失败 token=$current", cause)
            if (isCurrent(current)) {
                page = page.copy(
                    refreshFailed = true,
                    writable = repository.isLocalAuthority(current)
                )
            }
        }
    }

    /**
     * Refreshes the backend queue configuration only on a device with local authority; other
     * devices return with no change.
     */
    internal suspend fun refreshRemote(current: ShopDataScopeToken) {
        try {
            if (!repository.isLocalAuthority(current)) return
            // A timeout gives null, which checkNotNull turns into an exception; the catch block
            // logs it and sets refreshFailed. Any result that arrives in time counts as
            // completion.
            val ready = withTimeoutOrNull(25_000) { com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager.refresh(current) }
            checkNotNull(ready) { "排队配置读取超时 token=$current" }
            if (isCurrent(current)) {
                page = page.copy(refreshFailed = false)
                // Completion clears refreshFailed and queues a non-forced reload so the page picks
                // up the new configuration.
                localChanges.trySend(Unit)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            CoreLogger.e(TAG, "排队后台配置刷新失败 token=$current", cause)
            if (isCurrent(current)) page = page.copy(refreshFailed = true)
        }
    }

    private suspend fun publish(current: ShopDataScopeToken, forceRemote: Boolean) {
        // A terminal with no device purpose yet skips this load. A purpose other than dining queue
        // closes the activity.
        if (queueTerminal) {
            val purpose = CoreDevicePurposeLifecycle.current() ?: return
            if (purpose.type != BackendDeviceType.DINING_QUEUE) {
                finish()
                return
            }
        }
        val authority = OrderSyncBridge.resolveOrderMutationAuthority(current)
        val remote = authority == OrderMutationAuthorityMode.REMOTE_AUTHORITY
        val view: DiningQueueView
        if (!remote) {
            // Local reads reset the throttle, so a later switch to remote authority reads at once.
            remoteReadAt = 0L
            view = repository.view(current)
        } else {
            val now = SystemClock.elapsedRealtime()
            // Remote reads are throttled unless a refresh is forced.
            if (!forceRemote && remoteReadAt != 0L && now - remoteReadAt < 2_500) return
            remoteReadAt = now
            // Both a missing remote read hook and a null view throw, and the exception reaches
            // load's catch block.
            view = checkNotNull(requireNotNull(DiningQueueRuntime.remoteRead)(current)) { "排队远端读取无结果 token=$current" }
        }
        val (config, snapshot, desks) = view
        // Desk filtering runs off the main thread.
        val available = withContext(Dispatchers.Default) { configuredAvailableDesks(config, desks) }
        // Checked after the suspensions so that a view read for a stale scope is discarded.
        if (!isCurrent(current)) return
        // A terminal under remote authority takes the business date and receipt shop info from the
        // view and publishes the shop info to the terminal store.
        if (queueTerminal && remote) {
            terminalBusinessDay = view.businessDate?.let { current to it }
            terminalReceiptShopInfo = view.receiptShopInfo
            DiningQueueTerminalShopStore.publish(current, view.receiptShopInfo)
        }
        // The selected queue is kept only if a group with that id still exists in the new config;
        // otherwise the selection becomes null.
        val selectedGroup = page.queueId?.takeIf { selected -> config?.groups?.any { it.id == selected } == true }
        page = page.copy(
            loaded = true,
            refreshFailed = if (remote) false else page.refreshFailed,
            writable = authority != OrderMutationAuthorityMode.UNAVAILABLE,
            shopName = when {
                queueTerminal && remote -> view.receiptShopInfo?.name.orEmpty()
                else -> ShopInfoManager.peekShopInfo()?.takeIf { it.id == current.shopId }?.name.orEmpty()
            },
            config = config,
            snapshot = snapshot.takeIf { it.screenEnabled != null }
                ?: snapshot.copy(screenEnabled = page.snapshot.screenEnabled),
            desks = desks,
            configuredAvailableDesks = available,
            queueId = selectedGroup
        )
    }

    /**
     * On a terminal the business date is shown only when its token matches both the collected
     * generation and the captured token. The result is formatted as MM-dd and is recomputed only
     * when the generation, the date or the locale changes.
     */
    @Composable
    override fun topBarBusinessDayText(): String? {
        if (!queueTerminal) return super.topBarBusinessDayText()
        val generation by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
        val locale = Locale.getDefault()
        return remember(generation, terminalBusinessDay, locale) {
            terminalBusinessDay
                ?.takeIf { (signedToken, _) ->
                    signedToken.generation == generation && signedToken == ShopDataScope.captureTokenOrNull()
                }
                ?.second
                ?.let { formatBusinessDate(it, "MM-dd", locale) }
        }
    }

    /**
     * A portrait terminal uses its own top bar and returns early. Otherwise a flow row is shown.
     * In staff mode it holds the waiting and history tabs plus the voice and display actions; in
     * self-service it holds one fixed, unclickable tab. On the terminal, self-service adds a hold
     * area for returning to staff mode, and staff mode adds a settings action.
     */
    @Composable
    override fun TopBarLeadingContent() {
        val voiceIcon = when {
            !voice.enabled -> coreR.drawable.pickup_voice_off
            else -> coreR.drawable.pickup_voice_on
        }
        val screenIcon = when {
            page.snapshot.screenEnabled != true -> coreR.drawable.pickup_display_off
            else -> coreR.drawable.pickup_display_on
        }
        val terminalPortrait = queueTerminal && isPortraitWindow()
        if (terminalPortrait) {
            DiningQueueTerminalTopBar(
                staffMode = selfService,
                voiceIconRes = voiceIcon,
                displayIconRes = screenIcon,
                onVoice = { voiceSettings = true },
                onDisplay = { openScreenSettings() },
                onStaffModeRequest = { requestStaffModeReturn() },
                onSettings = { openTerminalSettings() }
            )
            return
        }
        CoreAdaptiveFlowRow(
            horizontalArrangement = Arrangement.spacedBy(25.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!queueTerminal) {
                PosTopBarHomeButton(
                    onClick = { goHome() },
                    modifier = Modifier.testTag("dining-queue-home")
                )
            }
            if (selfService) {
                QueueTab(stringResource(R.string.queue_self_service), selected = true, onClick = null)
            } else {
                QueueTab(
                    text = stringResource(R.string.queue_title),
                    selected = !page.history,
                    onClick = { page = page.copy(history = false) }
                )
                QueueTab(
                    text = stringResource(R.string.queue_history),
                    selected = page.history,
                    onClick = { page = page.copy(history = true) }
                )
                PickupTopBarAction(
                    iconRes = voiceIcon,
                    description = stringResource(R.string.queue_voice),
                    onClick = { voiceSettings = true }
                )
                PickupTopBarAction(
                    iconRes = screenIcon,
                    description = stringResource(coreR.string.dining_queue_screen_settings),
                    onClick = { openScreenSettings() }
                )
            }
            if (queueTerminal) {
                if (selfService) {
                    DiningQueueStaffModeHoldArea(onRequestStaffMode = { requestStaffModeReturn() })
                }
                if (!selfService) {
                    PickupTopBarAction(
                        iconRes = coreR.drawable.core_login_settings,
                        description = stringResource(coreBaseR.string.core_base_settings),
                        color = queueInk,
                        onClick = { openTerminalSettings() }
                    )
                }
            }
        }
    }

    /**
     * Self-service hides the top bar's status items.
     */
    @Composable
    override fun provideTopBarState(): PosTopBarState =
        super.provideTopBarState().let { state ->
            if (selfService) state.copy(statusItems = emptyList()) else state
        }

    @Composable
    override fun PageContent() {
        // Back in self-service goes through goHome, which asks for confirmation instead of
        // leaving.
        BackHandler(enabled = selfService) {
            goHome()
        }
        // Self-service shows the welcome (take-number) page; staff choose whether to print the
        // ticket. The queue terminal uses the adaptive portrait layout.
        DiningQueueScreen(
            state = page,
            input = input,
            welcome = selfService,
            receipt = !selfService,
            onInput = { next -> updateInput(next) },
            onSelfService = { enterSelfService() },
            onQueue = { queueId -> page = page.copy(queueId = queueId) },
            onStart = {
                mutate(PageContentSubmitStart(this@DiningQueueActivity))
            },
            onPrompt = { prompt = it },
            onTake = { takeNumber() },
            onRetry = { refreshRequests.trySend(Unit) },
            adaptiveLayout = queueTerminal,
            // The portrait list dialog switches between the waiting list and history through this.
            onKeepReceipt = { page = page.copy(history = it) },
        )
        // Clearing queued tickets is offered only off the terminal, which matches the Reset
        // refusal in confirm.
        DiningQueueDialogs(
            page = page,
            prompt = prompt,
            selfService = selfService,
            allowClearQueued = !queueTerminal,
            onDismiss = { prompt = null },
            onConfirm = { confirm(it) },
            onSeat = { ticket, desk, enter -> seat(ticket, desk, enter) },
            onPrint = { ticket -> print(ticket) }
        )
        if (voiceSettings) {
            DiningQueueVoiceDialog(
                voice = voice,
                rules = page.config?.rules,
                onDismiss = { voiceSettings = false },
                onSave = ::saveVoice
            )
        }
        // The dialog appears only when a token exists. Saving fails if the shop scope changed
        // after the dialog opened.
        val screenShop = token
        screenSettings?.let { screenConfigs ->
            if (screenShop != null) {
                PickupScreenSettingsDialog(
                    initial = screenConfigs,
                    onDismiss = { screenSettings = null },
                    onSaved = { screenSettings = null },
                    diningQueue = true
                ) { configs ->
                    repository.saveScreens(screenShop, configs) { ShopDataScope.requireUnchanged(screenShop) }
                }
            }
        }
    }

    /**
     * Screen configs are loaded inside mutate, so the page is busy while they load. The dialog
     * opens only if the scope is still current afterwards.
     */
    internal fun openScreenSettings() {
        val current = token ?: return
        if (page.busy || !page.writable) return
        mutate {
            val configs = repository.screens(current).values.toList()
            if (isCurrent(current)) screenSettings = configs
        }
    }

    @Composable
    override fun OverlayContent() {
        // On the terminal, confirming this dialog switches back from customer mode to staff mode.
        if (queueTerminal && selfService && returnRequested) {
            DiningQueueStaffModeConfirmDialog(
                onConfirm = { confirmStaffModeReturn() },
                onDismiss = { returnRequested = false },
                busy = page.busy
            )
        }
        // On a staff POS, leaving self-service needs the return dialog to verify the stored
        // session. Once verified, the session and the form are cleared.
        if (!queueTerminal) selfSession?.let { session ->
            if (returnRequested) {
                DiningQueueReturnDialog(
                    sessionId = session,
                    onDismiss = { returnRequested = false },
                    onVerified = {
                        selfSession = null
                        input = DiningQueueInput()
                        returnRequested = false
                    }
                )
            }
        }
    }

    /**
     * Runs outside mutate, so it neither sets busy nor requires writable. The dialog closes only
     * after a successful save for the current scope.
     */
    internal fun saveVoice(next: DiningQueueVoice) {
        val current = token ?: return
        lifecycleScope.launchIsolated {
            try {
                saveDiningQueueVoice(this@DiningQueueActivity, current, next)
                if (isCurrent(current)) {
                    voice = next
                    voiceSettings = false
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(TAG, "排队语音配置保存失败 token=$current config=$next", cause)
                if (isCurrent(current)) {
                    CoreProminentNoticeManager.showError(getString(R.string.queue_operation_failed))
                }
            }
        }
    }

    internal fun openTerminalSettings() {
        if (queueTerminal && !selfService) {
            JumpCenter.jump(this, RouterConfig.settingActivityUri())
        }
    }

    /**
     * Ignored while busy. A staff POS leaves the page unless it is in self-service, where it asks
     * for verification first. A terminal reacts only in self-service, and there it requests the
     * return to staff mode.
     */
    internal fun goHome() {
        if (page.busy) return
        if (!queueTerminal) {
            if (selfSession != null) {
                returnRequested = true
            } else {
                finishToPreviousPage("dining_queue.home")
            }
            return
        }
        if (selfService) requestStaffModeReturn()
    }

    /**
     * Every dialog is closed and the form cleared before the mode flips, so nothing from one mode
     * stays open in the other.
     */
    private fun switchTerminalMode() {
        if (!queueTerminal || page.busy) return
        returnRequested = false
        prompt = null
        voiceSettings = false
        screenSettings = null
        input = DiningQueueInput()
        page = page.copy(history = false)
        terminalCustomerMode = !terminalCustomerMode
    }

    internal fun requestStaffModeReturn() {
        if (queueTerminal && selfService && !page.busy) {
            returnRequested = true
        }
    }

    internal fun confirmStaffModeReturn() {
        if (queueTerminal && selfService && returnRequested && !page.busy) {
            switchTerminalMode()
        }
    }

    /**
     * A terminal just flips into customer mode. A staff POS needs a login session for this shop, a
     * queue that is accepting tickets and a writable page.
     */
    internal fun enterSelfService() {
        if (queueTerminal) {
            if (!selfService) switchTerminalMode()
            return
        }
        val session = PosStaffSession.peekCurrentLoginSession() ?: return
        val current = token ?: return
        if (session.shopId != current.shopId || !page.snapshot.accepting || !page.writable) return
        input = DiningQueueInput()
        selfSession = session.sessionId
    }

    /**
     * The input is always stored. The warning check runs only in self-service, and only when the
     * guest count text changed.
     */
    internal fun updateInput(next: DiningQueueInput) {
        val previous = input
        input = next
        if (!selfService || previous.guests == next.guests) return
        val state = page
        val config = state.config ?: return
        if (!state.snapshot.accepting || config.groups.isEmpty()) return
        val guests = next.guests.toIntOrNull() ?: return
        val previousGuests = previous.guests.toIntOrNull() ?: 0
        // Warn only when the guest count newly stops matching a queue group.
        if (guests > 0 && config.groupForIssue(guests, true) == null &&
            (previousGuests <= 0 || config.groupForIssue(previousGuests, true) != null)
        ) {
            CoreProminentNoticeManager.showWarning(getString(R.string.queue_no_match))
        }
    }

    internal fun takeNumber() {
        page.config ?: return
        // The input is captured before launching, so typing during the request cannot change what
        // is submitted.
        val capturedInput = input
        val guests = capturedInput.guests.toIntOrNull() ?: return
        val self = selfService
        mutate { current ->
            val result = submit(
                current = current,
                action = DiningQueueCommandAction.ISSUE,
                guests = guests,
                phone = capturedInput.phone,
                self = self
            )
            // An issue result without a ticket throws, and mutate reports the failure.
            val ticket = requireNotNull(result.ticket)
            val issued = DiningQueueIssued(ticket, result.estimatedMinutes)
            if (isCurrent(current)) {
                // The form is cleared but keeps the print choice. formRevision is bumped by one.
                input = DiningQueueInput(
                    print = capturedInput.print,
                    formRevision = capturedInput.formRevision + 1
                )
                prompt = DiningQueuePrompt.Issued(issued)
                // Self-service tickets are always printed; staff tickets are printed only when
                // print is chosen.
                if (self || capturedInput.print) print(issued.ticket)
            }
        }
    }

    internal fun confirm(value: DiningQueuePrompt) {
        mutate { current ->
            when (value) {
                is DiningQueuePrompt.TicketAction -> {
                    val action = when (value.action) {
                        DiningQueueAction.CALL -> DiningQueueCommandAction.CALL
                        DiningQueueAction.MISS -> DiningQueueCommandAction.MISS
                        DiningQueueAction.REQUEUE -> DiningQueueCommandAction.REQUEUE
                    }
                    submit(current, action, ticketId = value.ticket.id)
                    if (isCurrent(current)) {
                        prompt = null
                        if (value.action == DiningQueueAction.CALL) {
                            CoreProminentNoticeManager.showSuccess(getString(R.string.queue_called_ticket, value.ticket.number))
                        }
                    }
                }

                DiningQueuePrompt.Stop -> {
                    submit(current, DiningQueueCommandAction.STOP)
                    if (isCurrent(current)) prompt = null
                }

                DiningQueuePrompt.Reset -> {
                    // Resetting is refused on a terminal even if this prompt arrives;
                    // allowClearQueued is false there too.
                    if (queueTerminal) return@mutate
                    submit(current = current, action = DiningQueueCommandAction.RESET, confirmedQueueClear = true)
                    if (isCurrent(current)) {
                        prompt = null
                        CoreProminentNoticeManager.showSuccess(getString(R.string.dining_queue_reset_done))
                    }
                }

                // Seating goes through seat(), and the issue and details prompts only show
                // information.
                is DiningQueuePrompt.Seat,
                is DiningQueuePrompt.Issued,
                is DiningQueuePrompt.Details
                    -> Unit
            }
        }
    }

    internal fun seat(ticket: DiningQueueTicket, desk: DiningQueueDesk, open: Boolean) {
        mutate { current ->
            val record = repository.seat(current, ticket, desk.id, queueTerminal)
            if (isCurrent(current)) {
                prompt = null
                CoreProminentNoticeManager.showSuccess(getString(R.string.queue_seated_at, ticket.number, desk.name))
                if (open && !queueTerminal) openTable(record, desk, current)
            }
        }
    }

    /**
     * Sends a queue command with a request id that is stable across retries.
     */
    internal suspend fun submit(
        current: ShopDataScopeToken,
        action: DiningQueueCommandAction,
        ticketId: String = "",
        guests: Int = 0,
        phone: String = "",
        self: Boolean = false,
        confirmedQueueClear: Boolean = false
    ): DiningQueueCommandResult {
        // id is left empty so that identical user actions produce equal keys in
        // retryCommands.
        val intent = DiningQueueCommand(action, ticketId, guests, phone, self, "", confirmedQueueClear)
        // Retries of the same command reuse its request id.
        val command = retryCommands[intent] ?: intent.copy(id = UUID.randomUUID().toString()).also {
            retryCommands[intent] = it
        }
        // With local authority the command runs against the local repository with the current
        // local sn. Otherwise it goes through the remote submit hook, which must be installed.
        val result = if (repository.isLocalAuthority(current)) {
            repository.execute(current, OrderSyncBridge.currentLocalSn(), command)
        } else {
            requireNotNull(DiningQueueRuntime.remoteSubmit)(current, command)
        }
        // Removed only after success. A thrown error keeps the entry, so a retry, even one after
        // recreation, reuses the same request id.
        retryCommands.remove(intent)
        return result
    }

    /**
     * Passes the desk id, the record id when present, the table name and a confirmed open-desk
     * snapshot when one exists. It warns if no route handles the order page.
     */
    private fun openTable(record: DeskRecordEntity, desk: DiningQueueDesk, current: ShopDataScopeToken) {
        val confirmedResume = ConfirmedOpenDeskPageSnapshot.capture(record, current)
        val uri = RouterConfig.startOrderActivityUri()
        val params = Bundle().apply {
            putLong("extra_desk_id", desk.id)
            record.id?.let { putLong("extra_desk_record_id", it) }
            putString("extra_table_name", desk.name)
            confirmedResume?.let { putBundle("extra_confirmed_open_desk_page", it.toBundle()) }
        }
        if (
            JumpCenter.dispatchWithoutAnimation(this, uri, params) ==
            JumpDispatchResult.ROUTE_NOT_FOUND
        ) {
            CoreProminentNoticeManager.showWarning(
                getString(R.string.queue_table_opened_navigation_failed)
            )
        }
    }

    /**
     * The token, config and receipt shop info are captured at call time. Printing is not gated by
     * busy or writable.
     */
    internal fun print(ticket: DiningQueueTicket) {
        val current = token ?: return
        val config = page.config
        val receiptShopInfo = terminalReceiptShopInfo
        lifecycleScope.launchIsolated { printQueueTicket(current, ticket, config, receiptShopInfo) }
    }

    /**
     * Guards every user action against running twice. It is ignored with no token, while busy,
     * when not writable or for a stale scope. busy is set synchronously before the launch, so a
     * second tap is dropped. The finally block clears busy only for the current scope, because a
     * scope change already installs a fresh page.
     */
    private fun mutate(operation: suspend (ShopDataScopeToken) -> Unit) {
        val current = token ?: return
        if (page.busy || !page.writable || !isCurrent(current)) return
        page = page.copy(busy = true)
        lifecycleScope.launchIsolated {
            try {
                operation(current)
                if (isCurrent(current)) localChanges.trySend(Unit)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(TAG, "Dining queue operation failed token=$current", cause)
                if (isCurrent(current)) {
                    CoreProminentNoticeManager.showError(getString(R.string.queue_operation_failed))
                }
            } finally {
                if (isCurrent(current)) page = page.copy(busy = false)
            }
        }
    }

    /**
     * The activity's token and the scope's captured token must both equal current. On a terminal,
     * the dining queue device purpose must also carry the same token.
     */
    internal fun isCurrent(current: ShopDataScopeToken): Boolean {
        if (token != current || ShopDataScope.captureTokenOrNull() != current) return false
        if (queueTerminal &&
            CoreDevicePurposeLifecycle.capture(BackendDeviceType.DINING_QUEUE)?.token != current
        ) {
            return false
        }
        return true
    }

    /**
     * Bundle keys for the saved self-service state and the pending retry commands with their
     * scope.
     */
    internal companion object {
        const val TAG = "DiningQueue"
        const val SELF_SESSION = "diningQueueSelfSession"
        const val TERMINAL_CUSTOMER_MODE = "diningQueueTerminalCustomerMode"
        const val PENDING_SHOP = "diningQueuePendingShop"
        const val PENDING_GENERATION = "diningQueuePendingGeneration"
        const val PENDING_COMMANDS = "diningQueuePendingCommands"
    }
}
