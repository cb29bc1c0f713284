/*
 * Base activity for POS pages that wraps each page in a staff-authorization host, an optional
 * scaffold with a top bar, an overlay slot and three dialogs: approval, recovery tasks and
 * self-pay order scan. The lifecycle callbacks pair up around an owner token. onStart claims the
 * customer display and initializes it after the first frame. onResume registers the order QR
 * listener and resumes ad playback. onPause and onStop undo these steps in reverse, and onDestroy
 * releases ownership. Dialog visibility lives in Compose state fields, so setting them from
 * callbacks recomposes ScreenContent. The companion's shared gate decides which instance may hold
 * the startup approval-list claim.
 */
package com.selvero.xyxpos.core.base

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import android.app.Activity
import android.os.Bundle
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.input.SelfPayOrderQrParseResult
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionHost
import com.selvero.xyxpos.core.ui.dialog.CoreSelfPayOrderScanDialog
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.time.rememberShopBusinessDayText
import com.selvero.xyxpos.core.ui.topbar.LocalOrderBatchApprovalRequester
import com.selvero.xyxpos.core.ui.topbar.PosPageScaffold
import com.selvero.xyxpos.core.ui.topbar.PosTopBar
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarApprovalDialogBridge
import com.selvero.xyxpos.core.ui.topbar.PosTopBarRecoveryDialogBridge
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusFeedback
import com.selvero.xyxpos.core.ui.topbar.PosTopBarStatusUiState
import com.selvero.xyxpos.core.ui.topbar.posRoleLabelResource
import com.selvero.xyxpos.core.ui.topbar.resolveCommunicationStatus
import com.selvero.xyxpos.core.ui.topbar.resolvePosTopBarStatusFeedback
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.JumpDispatchResult
import com.selvero.xyxpos.router.RouterConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Draws a circular logo with a text fallback next to the brand name and an outlined card label;
 * the logo reacts to taps only when onLogoClick is non-null.
 */
@Composable
private fun DefaultTopBarLeadingContent(
    logoText: String,
    logoUrl: String,
    brandName: String,
    cardName: String,
    onLogoClick: (() -> Unit)?,
) {
    // The Min intrinsic height makes the row as tall as its text column, so the logo's
    // fillMaxHeight plus aspectRatio(1f) gives a circle whose diameter matches that column.
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(IntrinsicSize.Min),
    ) {
        Box(
            modifier = Modifier
                .fillMaxHeight() // Let it fill the parent's height
                .aspectRatio(1f) // Force it to be a square (width equals height)
                .clip(CircleShape)
                .background(Color(0xFFF7F3EC))
                .then(
                    // Only apply clickable if the callback is provided
                    if (onLogoClick != null) Modifier.clickable(onClick = onLogoClick) else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // logoUrl may be empty because callers pass orEmpty(); logoText is supplied only as
            // the fallback content and centers itself inside the TopStart-aligned box.
            CoreRemoteAvatarImage(
                url = logoUrl,
                modifier = Modifier.fillMaxSize(),
                fallback = {
                    Text(
                        text = logoText,
                        color = Color(0xFFB14818),
                        fontSize = 36.ssp(),
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.align(Alignment.Center),
                    )
                },
            )
        }

        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
        ) {
            Text(
                text = brandName,
                color = Color.White,
                fontSize = 42.ssp(),
                fontWeight = FontWeight.Bold,
            )
            // A transparent Surface with a 1dp translucent white border outlines the card label;
            // the border width uses plain dp, while the other sizes use the scaled sdp/ssp units.
            Surface(
                shape = RoundedCornerShape(4.sdp()),
                color = Color.Transparent,
                border = BorderStroke(1.dp, Color(0xE6FFFFFF)),
            ) {
                Text(
                    text = cardName,
                    color = Color.White,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 4.sdp()),
                )
            }
        }
    }
}

/**
 * POS业务页面基类：提供统一顶部栏。
 */
abstract class BasePosActivity : BaseActivity() {

    protected open val topBarLogoText: String = "LP"

    protected open val topBarBrandName: String = "Lucky POS"

    /**
     * This is a getter, so the string is resolved on every read; TopBarLeadingContent uses it only
     * when the local-host state is still null.
     */
    protected open val topBarCardName: String
        get() = getString(posRoleLabelResource(null))

    protected open val topBarSearchVisible: Boolean = false

    protected open val topBarSearchHint: String
        get() = getString(R.string.core_common_search)

    /**
     * When true, tapping the logo finishes the hosting activity; when false, no click handler is
     * attached.
     */
    protected open val topBarLeadingBackToMenuEnabled: Boolean = true

    protected open val topBarAccountAvatarVisible: Boolean = true

    protected open val compactPortraitTopBar: Boolean = false

    /**
     * When false, every customer-display and scanner step in onStart, onResume, onPause, onStop
     * and onDestroy is skipped.
     */
    protected open val managesPosPeripherals: Boolean = true

    /**
     * Idle content is shown only when claimOwner returns false.
     */
    protected open val customerDisplayShowsIdleOnStart: Boolean = true

    protected open val customerDisplayRestoresStoppedContentOnStart: Boolean = false

    protected open val customerDisplayInterruptsResultHoldOnStart: Boolean = false

    /**
     * When false, PageContent is drawn directly and PageTopBar is never composed.
     */
    protected open val usesPosPageScaffold: Boolean = true

    internal open val autoOpenOrderApprovalDialogEnabled: Boolean = true

    /**
     * Passed by reference to the dispatcher as allowBeforeLogin, so subclass overrides take effect
     * per action code.
     */
    protected open fun allowsAuthorizationBeforeLogin(code: String): Boolean = false

    /**
     * Must be true for prepareStartupApprovalList to do anything.
     */
    protected open val showPendingApprovalListOnStartup: Boolean = false

    /**
     * The default is the companion's flow, which is fixed at true.
     */
    internal open val startupApprovalListPresentationReady: StateFlow<Boolean>
        get() = defaultStartupApprovalListReady

    /**
     * Together with the two fields below, this is Compose state that controls
     * PosTopBarApprovalDialogBridge; dismissApprovalDialog resets all three fields together.
     */
    internal var approvalDialogVisible by mutableStateOf(false)

    /**
     * A null value opens the dialog without a preselected detail, as a status-bar click does
     * through showApprovalDialog(null).
     */
    private var approvalDialogInitialDetailId by mutableStateOf<Long?>(null)

    internal var approvalDialogSingleBatchOnly by mutableStateOf(false)

    /**
     * Set by showRecoveryTasksDialog; cleared by the dialog's onDismiss.
     */
    private var recoveryTasksDialogVisible by mutableStateOf(false)

    /**
     * A non-null value is an order id that passed the area check, and it keeps
     * CoreSelfPayOrderScanDialog on screen until the dialog is confirmed or dismissed.
     */
    private var pendingSelfPayOrderId by mutableStateOf<Long?>(null)

    /**
     * Passed as required to CoreAuthorizedActionHost.
     */
    protected open val requiresStaffAuthorization: Boolean = true

    /**
     * Read lazily through the staffTerminal lambda below, so overrides of either property are
     * honored.
     */
    protected open val staffTerminalForAuthorization: Boolean
        get() = requiresStaffAuthorization

    protected open fun usesDeviceSettingsAuthorization(code: String): Boolean = false

    /**
     * The dispatcher is given function references and a lambda, not values, so each check calls
     * the current overrides; onStop cancels its pending work.
     */
    protected val authorizedActions = CoreAuthorizedActionDispatcher(
        allowBeforeLogin = ::allowsAuthorizationBeforeLogin,
        deviceSettingsAuthorization = ::usesDeviceSettingsAuthorization,
        staffTerminal = { staffTerminalForAuthorization }
    )

    /**
     * A single listener instance, so the add in onResume and the removes in onPause and onDestroy
     * all target the same object.
     */
    private val selfPayOrderQrListener = CoreScannerInputManager.OrderQrListener { result ->
        handleSelfPayOrderQrResult(result)
    }

    override val activityBackgroundSpec: ActivityBackgroundSpec = PosActivityBackground.spec

    // Identifies this activity instance as the customer display owner.
    private val customerDisplayOwnerToken by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}@${System.identityHashCode(this)}"
    }

    /**
     * The three job handles let a later callback cancel an earlier coroutine before starting a new
     * one or when the activity pauses or stops.
     */
    private var customerDisplayInitJob: Job? = null

    private var customerDisplayResumeJob: Job? = null

    private var orderAreaCheckJob: Job? = null

    /**
     * Holds the shop token and session id only after prepareStartupApprovalList hands the list
     * off; onDestroy uses them to release the startup claim.
     */
    internal var startupApprovalListPending: Pair<ShopDataScopeToken, String>? = null

    override fun onStart() {
        super.onStart()
        if (!managesPosPeripherals) return
        // Ownership is claimed on every start with this instance's token; the flags choose whether
        // a result hold is interrupted and whether stopped content is restored.
        val ownerClaimed = CustomerDisplayManager.claimOwner(
            activity = this,
            ownerToken = customerDisplayOwnerToken,
            interruptResultHold = customerDisplayInterruptsResultHoldOnStart,
            restoreContentOnStart = customerDisplayRestoresStoppedContentOnStart
        )
        // Idle content is forced only when this activity did not obtain ownership.
        if (customerDisplayShowsIdleOnStart && !ownerClaimed) {
            CustomerDisplayManager.showIdle()
        }
        // Cancelling the previous job keeps a quick stop/start cycle from running two
        // initializations at once.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            CorePageTransitionGate.awaitTransitionIdle()
            // The activity may have dropped below STARTED while waiting for the first frame and
            // the transition, so initialization is skipped in that case.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launchIsolated
            CustomerDisplayManager.prepareAndInit(this@BasePosActivity, customerDisplayOwnerToken)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!managesPosPeripherals) return
        // The listener is active only from resume to pause, so scans reach only the foreground
        // page.
        CoreScannerInputManager.addOrderQrListener(selfPayOrderQrListener)
        customerDisplayResumeJob?.cancel()
        customerDisplayResumeJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            CorePageTransitionGate.awaitTransitionIdle()
            // The same wait-then-recheck pattern as in onStart, here against RESUMED, before ad
            // playback resumes.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launchIsolated
            CustomerDisplayManager.resumeAdPlaybackAfterTransition(customerDisplayOwnerToken)
        }
    }

    override fun onPause() {
        // Cancelling the area check here means a scan result can never open a dialog on a paused
        // page.
        orderAreaCheckJob?.cancel()
        orderAreaCheckJob = null
        if (managesPosPeripherals) {
            CoreScannerInputManager.removeOrderQrListener(selfPayOrderQrListener)
        }
        customerDisplayResumeJob?.cancel()
        customerDisplayResumeJob = null
        if (managesPosPeripherals) {
            // Mirrors resumeAdPlaybackAfterTransition from onResume, using the same owner token.
            CustomerDisplayManager.pauseAdPlaybackForTransition(customerDisplayOwnerToken)
        }
        super.onPause()
    }

    override fun onStop() {
        // Pending authorized actions are cancelled when the page leaves the screen.
        authorizedActions.cancel()
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = null
        if (managesPosPeripherals) {
            CustomerDisplayManager.suspendOwnerAfterStopped(customerDisplayOwnerToken)
        }
        // Any open approval dialog is reset, so it is not shown again when the page restarts.
        dismissApprovalDialog()
        super.onStop()
    }

    override fun onDestroy() {
        // The claim is released only if it was handed off; when prepareStartupApprovalList failed
        // or bailed out, its finally block has already released it.
        startupApprovalListPending?.let { (token, sessionId) ->
            approvalDialogAutoOpenGate.releaseStartup(token, sessionId)
        }
        startupApprovalListPending = null
        if (managesPosPeripherals) {
            CoreScannerInputManager.removeOrderQrListener(selfPayOrderQrListener)
        }
        customerDisplayInitJob?.cancel()
        customerDisplayResumeJob?.cancel()
        if (managesPosPeripherals) {
            // Ownership is released last, after both customer-display jobs are cancelled.
            CustomerDisplayManager.releaseAfterOwnerDestroyed(customerDisplayOwnerToken)
        }
        super.onDestroy()
    }

    @Composable
    protected final override fun ScreenContent() {
        // repeatOnLifecycle restarts the startup block on each resume and cancels it when the page
        // pauses; the block is built for this activity and run in the repeat scope.
        CoreLaunchedEffect(Unit) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ScreenContentStartupBlock(this@BasePosActivity)(this)
            }
        }
        // Remembering the reference keyed on the activity keeps the provided value stable, so
        // descendants that read LocalOrderBatchApprovalRequester are not recomposed needlessly.
        val requestBatchApproval = remember(this) { ::showSingleBatchApprovalDialog }
        CompositionLocalProvider(LocalOrderBatchApprovalRequester provides requestBatchApproval) {
            CoreAuthorizedActionHost(
                dispatcher = authorizedActions,
                required = requiresStaffAuthorization
            ) {
                // Children are stacked in order: page, overlay, then dialogs, so each dialog draws
                // above the page content.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (usesPosPageScaffold) {
                        PosPageScaffold(
                            topBar = { PageTopBar() },
                            content = { PageContent() }
                        )
                    } else {
                        PageContent()
                    }
                    OverlayContent()
                    if (approvalDialogVisible) {
                        PosTopBarApprovalDialogBridge.Content(
                            initialDetailId = approvalDialogInitialDetailId,
                            singleBatchOnly = approvalDialogSingleBatchOnly,
                            onDismiss = remember(this@BasePosActivity) { ::dismissApprovalDialog }
                        )
                    }
                    if (recoveryTasksDialogVisible) {
                        PosTopBarRecoveryDialogBridge.Content(onDismiss = { recoveryTasksDialogVisible = false })
                    }
                    // The scan dialog stays up while an order id is pending; confirming clears the
                    // id inside confirmSelfPayOrderScan, and dismissing clears it here.
                    if (pendingSelfPayOrderId != null) {
                        CoreSelfPayOrderScanDialog(
                            onDismiss = { pendingSelfPayOrderId = null },
                            onConfirm = remember(this@BasePosActivity) { ::confirmSelfPayOrderScan }
                        )
                    }
                }
            }
        }
    }

    @Composable
    private fun PageTopBar() {
        val state = provideTopBarState()
        // The business-day text is passed as a lambda with a null result mapped to an empty
        // string.
        PosTopBar(
            state = state,
            onAction = remember(this) { ::dispatchTopBarAction },
            compactPortrait = compactPortraitTopBar,
            businessDayText = { topBarBusinessDayText().orEmpty() },
            leadingContent = { TopBarLeadingContent() }
        )
    }

    @Composable
    protected abstract fun PageContent()

    @Composable
    protected open fun topBarBusinessDayText(): String? = rememberShopBusinessDayText("MM-dd")

    @Composable
    protected open fun TopBarLeadingContent() {
        val context = LocalContext.current
        val shopInfoState = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        val localHostState = OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
        val shopInfo = shopInfoState.value
        // A missing or blank shop name, including whitespace only, falls back to topBarBrandName;
        // other names are shown trimmed.
        val shopName = (shopInfo?.name ?: "").trim().ifBlank { topBarBrandName }
        // true and false pick the matching role label; null keeps the default card name until the
        // local-host state is known.
        val accountCardName = when (localHostState.value) {
            true -> getString(posRoleLabelResource(true))
            false -> getString(posRoleLabelResource(false))
            null -> topBarCardName
        }
        // Logs once on entry and again whenever the shop id or the displayed name changes.
        CoreLaunchedEffect(shopInfo?.id, shopName) {
            CoreLogger.i(
                "ShopContext",
                "top_bar_shop_render " +
                    "activity=${this@BasePosActivity.javaClass.simpleName} " +
                    "shopId=${shopInfoState.value?.id} " +
                    "name=$shopName " +
                    "cacheName=${shopInfoState.value?.name.orEmpty()}"
            )
        }

        DefaultTopBarLeadingContent(
            logoText = topBarLogoText,
            logoUrl = shopInfo?.resolvedLogoUrl().orEmpty(),
            brandName = shopName,
            cardName = accountCardName,
            onLogoClick = if (topBarLeadingBackToMenuEnabled) {
                // The lambda is remembered per context and finishes the context only if it is an
                // Activity; otherwise the tap does nothing.
                remember(context) {
                    {
                        (context as? Activity)?.finish()
                    }
                }
            } else {
                null
            }
        )
    }

    @Composable
    protected open fun provideTopBarState(): PosTopBarState {
        val sharedState = PosTopBarSharedStateStore.state.collectAsStateWithLifecycle()
        val approvalCount = OrderApproveQueueManager.count
            .collectAsStateWithLifecycle()
        val localHostState = OrderSyncBridge.localHostState.collectAsStateWithLifecycle()
        // Inverts the local-host flag: true becomes false, false becomes true, and null stays null
        // for resolveCommunicationStatus.
        val isMachineTerminal = localHostState.value?.not()
        val connectedState = OrderSyncBridge.masterCommunicationConnectedState
            .collectAsStateWithLifecycle()
        val loginSessionState = PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
        val shopInfoState = ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        // A stored session alone is not enough; the login must also have been set up in this
        // process.
        val staffLoggedIn = loginSessionState.value != null &&
            PosStaffSession.isLoginEstablishedInCurrentProcess()
        // Keyed on Unit, so approval initialization runs once each time this composable enters
        // composition.
        CoreLaunchedEffect(Unit) {
            provideTopBarApproval()
        }
        // When no staff member is logged in, the avatar shows topBarLogoText and the shop logo URL
        // instead of the shared staff avatar.
        return PosTopBarState(
            searchVisible = topBarSearchVisible,
            searchHint = topBarSearchHint,
            accountAvatarVisible = topBarAccountAvatarVisible,
            avatarText = if (staffLoggedIn) sharedState.value.avatarText else topBarLogoText,
            avatarUrl = if (staffLoggedIn) {
                sharedState.value.avatarUrl
            } else {
                shopInfoState.value?.resolvedLogoUrl()
            },
            statusItems = sharedState.value.statusItems
                .filterNot {
                    it.statusKey == "approval" &&
                        !PosTopBarApprovalDialogBridge.isEntryVisible()
                }
                .resolveCommunicationStatus(isMachineTerminal, connectedState.value)
                .map { item ->
                    if (item.statusKey == "approval") {
                        item.copy(badgeCount = approvalCount.value.takeIf { it > 0 })
                    } else {
                        item
                    }
                }
        )
    }

    /**
     * Drawn above the page but below the dialogs; empty by default.
     */
    @Composable
    protected open fun OverlayContent() = Unit

    protected fun showRecoveryTasksDialog() {
        recoveryTasksDialogVisible = true
    }

    /**
     * Receives only the actions that dispatchTopBarAction did not handle itself.
     */
    protected open fun onTopBarAction(action: PosTopBarAction) = Unit

    /**
     * A false result makes dispatchStatusFeedback show an "unavailable" error notice.
     */
    protected open fun openTopBarNetworkSettings(): Boolean =
        openSystemSettings(Settings.ACTION_WIRELESS_SETTINGS)

    /**
     * Checks run in a fixed order: approval click, recovery click, status feedback, then the
     * subclass hook. An approval click is always consumed, even while its entry is hidden, so it
     * never reaches onTopBarAction.
     */
    internal fun dispatchTopBarAction(action: PosTopBarAction) {
        if (
            action is PosTopBarAction.StatusClick &&
            action.item.statusKey == "approval"
        ) {
            if (PosTopBarApprovalDialogBridge.isEntryVisible()) {
                showApprovalDialog(null)
            }
            return
        }
        if (
            action is PosTopBarAction.StatusClick &&
            action.item.statusKey == "recovery"
        ) {
            showRecoveryTasksDialog()
            return
        }
        if (
            action is PosTopBarAction.StatusClick &&
            dispatchStatusFeedback(action.item)
        ) {
            return
        }
        onTopBarAction(action)
    }

    /**
     * Returns true when the item mapped to feedback and the feedback was shown; null feedback
     * returns false, so the action falls through to onTopBarAction.
     */
    private fun dispatchStatusFeedback(item: PosTopBarStatusUiState): Boolean {
        when (val feedback = resolvePosTopBarStatusFeedback(item)) {
            PosTopBarStatusFeedback.OpenNetworkSettings -> {
                if (!openTopBarNetworkSettings()) {
                    CoreProminentNoticeManager.showError(
                        getString(R.string.core_top_bar_network_settings_unavailable)
                    )
                }
                return true
            }
            is PosTopBarStatusFeedback.Message -> {
                // formatArgs is spread into getString's varargs to fill the resource's
                // placeholders.
                val message = getString(feedback.textResId, *feedback.formatArgs.toTypedArray())
                if (feedback.warning) {
                    CoreProminentNoticeManager.showWarning(message)
                } else {
                    CoreProminentNoticeManager.showInfo(message)
                }
                return true
            }
            null -> return false
        }
    }

    protected open fun handleSelfPayOrderQrResult(result: SelfPayOrderQrParseResult) {
        // Any recognized scan, valid or invalid, cancels an area check still in flight, so only
        // the latest scan can set the pending id; unrelated input leaves the check alone.
        if (result != SelfPayOrderQrParseResult.NotMatched) orderAreaCheckJob?.cancel()
        when (result) {
            SelfPayOrderQrParseResult.NotMatched -> Unit
            SelfPayOrderQrParseResult.Invalid -> {
                pendingSelfPayOrderId = null
                CoreProminentNoticeManager.showError(getString(R.string.core_ui_order_not_found))
            }
            is SelfPayOrderQrParseResult.Valid -> orderAreaCheckJob = lifecycleScope.launchIsolated {
                runCatching {
                    withContext(Dispatchers.IO) {
                        isSelfPayOrderAreaAllowed(result)
                    }
                }.onSuccess { areaAllowed ->
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launchIsolated
                    when {
                        !areaAllowed -> {
                            pendingSelfPayOrderId = null
                            CoreProminentNoticeManager.showWarning(
                                getString(R.string.core_pos_order_area_not_supported)
                            )
                        }
                        // Scanning the order this page already shows gives an info notice instead
                        // of the confirm dialog.
                        isCurrentOrderRoute(result.orderId) -> {
                            pendingSelfPayOrderId = null
                            CoreProminentNoticeManager.showInfo(
                                getString(R.string.core_self_pay_order_scan_already_open)
                            )
                        }
                        else -> pendingSelfPayOrderId = result.orderId
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    // Cancellation was rethrown just above, so only real failures are logged here.
                    // The notice prefers the request's own failure text and otherwise uses the
                    // generic scan-area message.
                    CoreLogger.e(
                        "OrderScanRoute",
                        "扫码区域检查失败 orderId=${result.orderId}",
                        error
                    )
                    val message = error.requestFailureTextOrNull()?.resolve(this@BasePosActivity)
                        ?: getString(com.selvero.xyxpos.corebase.R.string.core_action_scan_area_failed)
                    CoreProminentNoticeManager.showError(message)
                }
            }
        }
    }

    /**
     * Clears the pending id before dispatching so the dialog closes, then opens the order route
     * with the scanned flag; only ROUTE_NOT_FOUND produces an error notice.
     */
    internal fun confirmSelfPayOrderScan() {
        val orderId = pendingSelfPayOrderId ?: return
        pendingSelfPayOrderId = null
        val opened = JumpCenter.dispatch(
            context = this@BasePosActivity,
            uri = RouterConfig.orderActivityUri(),
            bundle = Bundle().apply {
                putLong("extra_order_id", orderId)
                putBoolean("extra_scanned_order", true)
            }
        )
        if (opened == JumpDispatchResult.ROUTE_NOT_FOUND) {
            CoreProminentNoticeManager.showError(getString(R.string.core_self_pay_order_scan_open_failed))
        }
    }

    /**
     * Matches only when the intent's data host is "order" or "start_order" and its order extra
     * equals orderId; a missing extra reads as -1. For example, host "order" with extra 42 matches
     * a scan of 42 but not 43.
     */
    protected open fun isCurrentOrderRoute(orderId: Long): Boolean {
        val intent = intent ?: return false
        val host = intent.data?.host
        val currentOrderId = intent.getLongExtra("extra_order_id", -1L)
        return (host == "order" || host == "start_order") && currentOrderId == orderId
    }

    /**
     * Preconditions are that the startup flag is on, auto-open is allowed, and both a shop token
     * and a login session exist; then the shared gate must accept the claim for that token and
     * session, or nothing happens.
     */
    internal suspend fun prepareStartupApprovalList() {
        if (!showPendingApprovalListOnStartup || !PosTopBarApprovalDialogBridge.isAutoOpenAllowed()) {
            return
        }
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val sessionId = PosStaffSession.loginSessionState.value?.sessionId ?: return
        if (!approvalDialogAutoOpenGate.tryBeginStartup(token, sessionId)) return

        // The startup claim stays held only once the pending list has been handed off.
        var ready = false
        // The list loads after the first frame on the IO dispatcher, followed by
        // requireUnchanged(token); any non-cancellation exception from these steps is logged below
        // and the claim is released.
        try {
            awaitActivityFirstFrame()
            withContext(Dispatchers.IO) { loadStartupApprovalList(token) }
            ShopDataScope.requireUnchanged(token)
            // Auto-open may have been disabled, or the session replaced, while loading; returning
            // here leaves ready false, so finally releases the claim.
            if (
                !PosTopBarApprovalDialogBridge.isAutoOpenAllowed() ||
                PosStaffSession.loginSessionState.value?.sessionId != sessionId
            ) {
                return
            }
            // The current auto-open event id, if any, is marked consumed in the gate before the
            // list is handed off.
            OrderApproveQueueManager.autoOpenEvent.value
                ?.let { approvalDialogAutoOpenGate.tryConsume(it.eventId) }
            startupApprovalListPending = token to sessionId
            ready = true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e(
                "ApproveQueue",
                "首页待审核列表恢复失败 shopId=${token.shopId}",
                error
            )
        } finally {
            // Releases the claim on every path that did not set ready, including errors and early
            // returns; a rethrown cancellation also reaches this block.
            if (!ready) approvalDialogAutoOpenGate.releaseStartup(token, sessionId)
        }
    }

    internal fun showApprovalDialog(initialDetailId: Long?) {
        approvalDialogSingleBatchOnly = false
        approvalDialogInitialDetailId = initialDetailId
        approvalDialogVisible = true
    }

    /**
     * Ignores non-positive ids, an already open dialog, and a hidden approval entry; for example,
     * detailId 0 or a second request while the dialog is open does nothing.
     */
    internal fun showSingleBatchApprovalDialog(detailId: Long) {
        if (detailId <= 0L || approvalDialogVisible) return
        if (!PosTopBarApprovalDialogBridge.isEntryVisible()) return
        approvalDialogInitialDetailId = detailId
        approvalDialogSingleBatchOnly = true
        approvalDialogVisible = true
    }

    internal fun dismissApprovalDialog() {
        approvalDialogVisible = false
        approvalDialogInitialDetailId = null
        approvalDialogSingleBatchOnly = false
    }

    protected fun finishToPreviousPage(reason: String) {
        CoreLogger.perf("PageTrace", "$reason click action=finish")
        finish()
    }

    /**
     * Both values are shared by every instance in the process, so one activity's startup claim is
     * visible to all others through tryBeginStartup.
     */
    internal companion object {
        /**
         * A MutableStateFlow exposed only as StateFlow and never written here, so the default
         * stays true.
         */
        val defaultStartupApprovalListReady: StateFlow<Boolean> = MutableStateFlow(true)
        val approvalDialogAutoOpenGate = OrderApprovalDialogAutoOpenGate()
    }
}
