/*
 * Runs the staff login screen: it loads device runtime info and the login staff list, refreshes
 * that list on resume and on master-data import, collects a short numeric password, and after an
 * activated login opens a destination page chosen from the saved device type. LoginContent
 * remembers the screen state and passes the same MutableState objects to the companion refresh
 * helpers and the private callbacks, which change them directly. The customer display is claimed
 * on start, suspended on stop and released on destroy under a per-instance token. One lock-guarded
 * route attempt serializes destination launches, and a failed launch rolls the login back.
 */
package com.selvero.xyxpos.login

import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.image.appBackgroundImageLoader
import com.selvero.xyxpos.login.bean.LoginRuntimeUiState
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicBoolean
import androidx.annotation.StringRes
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.topbar.posRoleLabelResource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import com.selvero.xyxpos.core.device.CoreDeviceSettingsEntry
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.hjq.toast.Toaster
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import com.selvero.xyxpos.core.ui.battery.CoreBatteryIndicator
import com.selvero.xyxpos.core.ui.battery.rememberCoreBatteryState
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.brand.LuckyPosBrandImage
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import com.selvero.xyxpos.core.ui.time.rememberShopBusinessDayText
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.login.bean.LoginLaunchDestination
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

/**
 * Holds per-instance login routing and customer-display state. The screen's UI state lives in
 * LoginContent's remembered values and is passed into the companion helpers as MutableState
 * parameters.
 */
class LoginActivity : BaseActivity() {
    // 业务域特有参数
    private var refreshOnInitialEntry: Boolean = false
    /**
     * The single route attempt for this instance, read and written only under
     * loginRouteAttemptLock. acquireLoginRouteAttempt creates it, and it is cleared only when its
     * owner's launch fails. After a successful launch it stays set, so a later call for the same
     * session awaits the already completed deferred and returns. A call for another session is
     * rolled back and fails.
     */
    private var loginRouteAttempt: LoginRouteAttempt? = null
    /**
     * Monitor for loginRouteAttempt. The acquire path and the clear-on-failure path both
     * synchronize on it, so checking for an attempt and installing a new one happen as one step.
     */
    private val loginRouteAttemptLock = Any()
    // Activity内独立的Job管理
    private var runtimeLoadJob: Job? = null
    /**
     * Deferred customer-display init started by onStart. It is replaced on every start and
     * cancelled on stop and destroy, so an init waiting for the first frame cannot run after the
     * activity has stopped.
     */
    private var customerDisplayInitJob: Job? = null
    /**
     * Device runtime info (launch destination, footer device type and IP) held as Compose state,
     * so LoginContent recomposes when onCreate's load assigns it. Until then it holds the
     * constructor defaults. dispatchLaunchDestination treats a launchDestination of LOGIN as not
     * yet resolved and looks the destination up itself.
     */
    private var runtimeUiState by mutableStateOf(LoginRuntimeUiState())

    /**
     * Owner token for CustomerDisplayManager, built from the class name and the identity hash so
     * separate instances normally present different tokens. The lazy value has no synchronization
     * because it is read from lifecycle callbacks.
     */
    private val customerDisplayOwnerToken by lazy(LazyThreadSafetyMode.NONE) {
        "${javaClass.name}@${System.identityHashCode(this)}"
    }

    companion object{// 静态属性
        private const val TAG = "LoginActivity"
        private const val TAG_LOGIN_TRACE = "LoginTrace"
        private const val TAG_REFRESH_TRACE = "RefreshTrace"
        /**
         * Process-wide flag. The first onCreate in the process flips it from false to true and
         * sees false; later instances see true. onCreate combines it with savedInstanceState to
         * set refreshOnInitialEntry.
         */
        private val loginPageVisited = AtomicBoolean(false)

        const val EXTRA_STAY_ON_LOGIN = "com.selvero.xyxpos.login.EXTRA_STAY_ON_LOGIN"

        private const val LOGIN_DESIGN_HEIGHT_TO_WIDTH_RATIO = 0.525f
        /**
         * Fraction passed to metrics.proportionalHeight for the gap above the footer.
         */
        private const val LOGIN_FOOTER_SPACING_FRACTION = 0.04f
        /**
         * Lower bound for the scale TimeBlock clamps to; the upper bound is 1.
         */
        private const val LOGIN_MIN_VERTICAL_SCALE = 0.78f
        /**
         * Fraction passed to metrics.proportionalHeight for the staff panel height.
         * loginContentBoxContent then caps that height at the space the Box actually has.
         */
        private const val LOGIN_PANEL_HEIGHT_FRACTION = 0.5515873f
        /**
         * Pause between empty-list retries in the initial load. The sixth pass has no delay, so
         * the loop waits at most 5 × 2000 ms = 10 s on top of the refresh calls themselves.
         */
        private const val STAFF_SYNC_RETRY_DELAY_MILLIS = 2_000L
        /**
         * Number of passes in the initial retry loop, attempts 0 to 5.
         */
        private const val STAFF_SYNC_RETRY_COUNT = 6
        private const val PERF_TAG = "RefreshTrace"
        /**
         * Small getters and setters over MutableState and MutableIntState. The companion refresh
         * functions use them to read and write the states LoginContent remembered, so each write
         * lands in the same objects the UI observes.
         */
        private fun stateText(state: MutableState<String>): String = state.value

        private fun stateIndex(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

        private fun stateStaffAccounts(
            state: MutableState<List<PosStaffAccount>>
        ): List<PosStaffAccount> = state.value

        private fun stateVisible(state: MutableState<Boolean>): Boolean = state.value
        private fun setVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private fun stateEnabled(state: MutableState<Boolean>): Boolean = state.value
        private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        private fun setStaffAccounts(state: MutableState<List<PosStaffAccount>>, value: List<PosStaffAccount>) { state.value = value }
        private fun setStaffIndex(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }
        private fun setPasswordText(state: MutableState<String>, value: String) { state.value = value }
        private fun setPasswordVerify(state: MutableState<PasswordVerifyState>, value: PasswordVerifyState) { state.value = value }
        private fun setPendingLogin(state: MutableState<PendingStaffLogin?>, value: PendingStaffLogin?) { state.value = value }
        private fun setLoginConflict(state: MutableState<StaffLoginConflictUiState?>, value: StaffLoginConflictUiState?) { state.value = value }

        private fun stateOpen(state: MutableState<Boolean>): Boolean = state.value
        private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private fun stateTimestamp(state: MutableState<Long>): Long = state.value
        private fun setTimestamp(state: MutableState<Long>, value: Long) { state.value = value }

        private fun stateMessage(state: MutableState<String>): String = state.value

        private fun statePasswordVerify(
            state: MutableState<PasswordVerifyState>
        ): PasswordVerifyState = state.value

        private fun statePendingLogin(
            state: MutableState<PendingStaffLogin?>
        ): PendingStaffLogin? = state.value

        private fun stateLoginConflict(
            state: MutableState<StaffLoginConflictUiState?>
        ): StaffLoginConflictUiState? = state.value

        private fun stateForcedLogout(
            state: MutableState<StaffForcedLogoutNotice?>
        ): StaffForcedLogoutNotice? = state.value

        private fun stateInFlight(state: MutableState<Boolean>): Boolean = state.value
        private fun setInFlight(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        /**
         * Reloads the staff list into staffAccountsState and keeps the selection on the same staff
         * id where possible. With networkRefresh it calls
         * PosStaffSession.refreshLoginStaffAccounts; otherwise it calls
         * ensureLoginStaffAccountsReady. refreshInFlightState is the only guard against
         * overlapping calls. Failures other than cancellation are logged and leave the states
         * untouched, while cancellation propagates to the caller.
         */
        private suspend fun refreshLoginStaffAccounts(
            activity: LoginActivity,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            nameOpenState: MutableState<Boolean>,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            source: String,
            networkRefresh: Boolean = true
        ) {
            // A call that arrives while another refresh holds the flag is dropped, not queued.
            // Only the skip is logged, together with its source.
            if (stateInFlight(refreshInFlightState)) {
                CoreLogger.perf("RefreshTrace", "login_staff_refresh skip source=$source reason=in_flight")
                return
            }
            setInFlight(refreshInFlightState, true)
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "login_staff_refresh start source=$source current=${stateStaffAccounts(staffAccountsState).size}"
            )
            try {
                // 取消异常继续向上抛出，其余异常转为失败结果
                val result = try {
                    Result.success(
                        if (networkRefresh) {
                            PosStaffSession.refreshLoginStaffAccounts()
                        } else {
                            PosStaffSession.ensureLoginStaffAccountsReady()
                        }
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                result.onSuccess { accounts ->
                    val oldSelected = stateStaffAccounts(staffAccountsState).getOrNull(stateIndex(selectedIndexState))
                    setStaffAccounts(staffAccountsState, accounts)
                    // Finds the old selection again by id. Example: old list [A, B, C] with index
                    // 1 (B) and new list [B, C] gives index 0, still B. If B is gone or nothing
                    // was selected, indexOfFirst returns -1 and coerceAtLeast moves the selection
                    // to the first entry.
                    val nextIndex = accounts.indexOfFirst { oldSelected != null && it.id == oldSelected.id }.coerceAtLeast(0)
                    setStaffIndex(selectedIndexState, nextIndex)
                    // If the previously selected account is not in the new list and the cache
                    // reports ready, its password flow is torn down: the dialog closes, typed
                    // digits and verify state reset, and the pending login and conflict clear.
                    // contains uses PosStaffAccount's equals, while the index search above matches
                    // on id only.
                    if (oldSelected != null && !accounts.contains(oldSelected) && PosStaffSession.isLoginStaffAccountsCacheReady()) {
                        setEnabled(nameOpenState, false)
                        setPasswordText(passwordTextState, "")
                        setPasswordVerify(passwordVerifyState, PasswordVerifyState.Idle)
                        setPendingLogin(pendingLoginState, null)
                        setLoginConflict(conflictState, null)
                    }
                    CoreLogger.perf(
                        "RefreshTrace",
                        "login_staff_refresh finish source=$source result=success count=${accounts.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                }.onFailure {
                    // On failure the existing list, selection and dialog states stay as they were.
                    CoreLogger.e("LoginActivity", "刷新登录员工失败", it)
                    CoreLogger.perf(
                        "RefreshTrace",
                        "login_staff_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                }
            } finally {
                // Cleared in finally, so the guard never stays set after an error or cancellation
                // and never blocks later refreshes.
                setInFlight(refreshInFlightState, false)
            }
        }

        /**
         * Submits OrderSyncBridge.requestLatestEmployeeData and only logs the outcome; it updates
         * no UI state. The queued and delivered counts are the sizes of the dispatch result's
         * target and success lists. Cancellation propagates, and any other failure is logged as a
         * warning.
         */
        private suspend fun requestLatestLoginEmployees(
            activity: LoginActivity,
            source: String
        ) {
            // Only the "return" and "manual_retry" sources also request a role-permission refresh.
            // The "empty_retry_N" calls from the initial loop skip it.
            if (source == "return" || source == "manual_retry") {
                PosRolePermissionRepository.requestRefresh()
            }
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "login_employee_request start source=$source")
            // 取消异常继续向上抛出，其余异常转为失败结果
            val result = try {
                Result.success(OrderSyncBridge.requestLatestEmployeeData())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            result.onSuccess { dispatchResult ->
                CoreLogger.perf(
                    "RefreshTrace",
                    "login_employee_request finish source=$source result=queued targets=${dispatchResult.targetSns.size} delivered=${dispatchResult.successSns.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }.onFailure {
                CoreLogger.w("LoginActivity", "登录员工刷新任务提交失败 source=$source error=${it.message.orEmpty()}")
                CoreLogger.perf(
                    "RefreshTrace",
                    "login_employee_request finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }
        }

        private fun handleLifecycleObserverEvent(
            hiddenInBackground: Ref.BooleanRef,
            scope: CoroutineScope,
            activity: LoginActivity,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            nameOpenState: MutableState<Boolean>,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            source: LifecycleOwner,
            event: Lifecycle.Event
        ) {
            when (event) {
                Lifecycle.Event.ON_START -> if (hiddenInBackground.element) {
                    hiddenInBackground.element = false
                    scope.launchIsolated {
                        refreshLoginStaffAccounts(
                            activity = activity,
                            refreshInFlightState = refreshInFlightState,
                            staffAccountsState = staffAccountsState,
                            selectedIndexState = selectedIndexState,
                            nameOpenState = nameOpenState,
                            passwordTextState = passwordTextState,
                            passwordVerifyState = passwordVerifyState,
                            pendingLoginState = pendingLoginState,
                            conflictState = conflictState,
                            source = "return",
                            networkRefresh = true
                        )
                    }
                }
                Lifecycle.Event.ON_STOP -> hiddenInBackground.element = true
                else -> Unit
            }
        }

        private fun onStaffListChanged(
            scope: CoroutineScope,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            activity: LoginActivity,
            nameOpenState: MutableState<Boolean>,
            passwordBindingState: MutableState<Boolean>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            forcedLogoutState: MutableState<StaffForcedLogoutNotice?>
        ) {
            scope.launchIsolated {
                refreshLoginStaffAccounts(
                    activity = activity,
                    refreshInFlightState = refreshInFlightState,
                    staffAccountsState = staffAccountsState,
                    selectedIndexState = selectedIndexState,
                    nameOpenState = nameOpenState,
                    passwordTextState = passwordTextState,
                    passwordVerifyState = passwordVerifyState,
                    pendingLoginState = pendingLoginState,
                    conflictState = conflictState,
                    source = "listener",
                    networkRefresh = false
                )
            }
        }
    }

    /**
     * Background for this screen: the login image, loaded with imageSampleSize 2, under a black
     * scrim at alpha 0x80, about 50 % opacity.
     */
    override val activityBackgroundSpec: ActivityBackgroundSpec = ActivityBackgroundSpec(
        imageResId = com.selvero.xyxpos.core.R.mipmap.login_base_bg,
        imageSampleSize = 2,
        imageScrimColor = Color(0x80000000),
        backgroundImageLoader = appBackgroundImageLoader,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when this is not the first login page of the process and the activity is not
        // being recreated from saved state. First launch: getAndSet returns false, so false. A
        // later fresh instance: true && true, so true. Rotation of that instance: true && false,
        // so false. When true, the initial load also requests the latest employees.
        refreshOnInitialEntry = loginPageVisited.getAndSet(true) && savedInstanceState == null
        // Runtime info is loaded only after the first frame. Each of its lookups runs on
        // Dispatchers.IO inside loadLoginRuntimeUiState, so the first draw does not wait on config
        // reads or network interfaces.
        runtimeLoadJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            val start = SystemClock.elapsedRealtime()
            runtimeUiState = loadLoginRuntimeUiState(this@LoginActivity)
            CoreLogger.perf(
                TAG_REFRESH_TRACE,
                "login_runtime_local_ready cost=${SystemClock.elapsedRealtime() - start}ms"
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // Claims the customer display for this instance and shows its idle content at once. The
        // heavier prepareAndInit is deferred below.
        CustomerDisplayManager.claimOwner(
            activity = this,
            ownerToken = customerDisplayOwnerToken,
            allowInit = true
        )
        CustomerDisplayManager.showIdle()
        // Any init job from an earlier start is cancelled before the new one is stored, so at most
        // one deferred init per instance is pending.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            // If the activity stopped while waiting for the first frame, init is skipped; onStop
            // has already suspended this owner.
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@launchIsolated
            CustomerDisplayManager.prepareAndInit(
                activity = this@LoginActivity,
                ownerToken = customerDisplayOwnerToken
            )
        }
    }

    override fun onStop() {
        // The pending init is cancelled and cleared before the owner is suspended, so
        // prepareAndInit cannot run for a suspended owner. super.onStop runs last.
        customerDisplayInitJob?.cancel()
        customerDisplayInitJob = null
        CustomerDisplayManager.suspendOwnerAfterStopped(customerDisplayOwnerToken)
        super.onStop()
    }

    override fun onDestroy() {
        // Both jobs are cancelled before the display is released, so neither the runtime load nor
        // an init continues for a destroyed activity.
        runtimeLoadJob?.cancel()
        customerDisplayInitJob?.cancel()
        CustomerDisplayManager.releaseAfterOwnerDestroyed(customerDisplayOwnerToken)
        super.onDestroy()
    }

    /**
     * Passes no slot, so LoginContent shows the staff selection panel.
     */
    @Composable
    override fun ScreenContent() {
        LoginContent()
    }

    /**
     * Composes the whole login screen and owns its state. When content is given, it replaces the
     * staff selection panel at the panel's computed height. The effects below load and refresh the
     * remembered states. LoginContentBody, loginContentBoxContent and the dialog callbacks receive
     * the same MutableState objects and change them directly.
     */
    @Composable
    fun LoginContent(content: (@Composable (Modifier) -> Unit)? = null): Unit {
        val context = LocalContext.current
        val currentTime = rememberCurrentTimeText()
        val businessDateText = rememberBusinessDateText()
        // Reading the delegated runtimeUiState here subscribes this composition to it. The footer
        // and the destination data update when onCreate's load finishes.
        val loginRuntimeUiState = runtimeUiState
        val localHostState by OrderSyncBridge
            .localHostState
            .collectAsStateWithLifecycle()
        // Maps the local host role to a string resource that the header shows in its role badge.
        @StringRes val localHostStatusRes = posRoleLabelResource(localHostState)
        val localHostStatusText = stringResource(localHostStatusRes)
        val shopInfoState by ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        val currentShopInfo = ShopInfoManager.peekShopInfo()
        val shopInfo = shopInfoState ?: currentShopInfo
        val shopLogoUrl = shopInfo?.resolvedLogoUrl()

        // Seeded from the cached shop info, then rewritten by the shop-info effect, the initial
        // load and the master-data listener. The name is trimmed, and null becomes an empty
        // string, which hides the name in BrandSection.
        val shopName = remember {
            mutableStateOf(
                ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
            )
        }
        val selectedUserIndex = remember { mutableIntStateOf(0) }
        // Seeded synchronously from PosStaffSession.getLoginStaffAccounts, so the first frame
        // shows whatever that returns.
        val staffAccounts = remember {
            mutableStateOf(
                PosStaffSession.getLoginStaffAccounts()
            )
        }
        // Loading flag. It is true only when there is nothing to show and the session cache is not
        // ready yet. The initial load recomputes it at several points and forces it false at the
        // end.
        val isStaffAccountsLoading = remember {
            mutableStateOf(
                staffAccounts.value.isEmpty() &&
                    !PosStaffSession.isLoginStaffAccountsCacheReady()
            )
        }
        // UI models are rebuilt only when the staff list value changes; remember compares its key
        // by equality.
        val userList = remember(
            staffAccounts.value
        ) { staffAccounts.value.map { it.toLoginUserUiState() } }
        val showInlinePasswordDialog = remember { mutableStateOf(false) }
        // Turned on by the first effect and passed into LoginContentBody, where its value becomes
        // LoginHeader's showServerPush flag. The cloud chip therefore appears once that effect has
        // run.
        val isLoginContentVisible = remember { mutableStateOf(false) }
        // Time the password dialog was last opened, in elapsedRealtime milliseconds. onDigitInput
        // sets it, and so does the effect below whenever the dialog flag turns true.
        val passwordDialogShownAtMs = remember { mutableStateOf(0L) }
        val loginPasswordText = remember { mutableStateOf("") }
        // Verification state of the typed password. Any digit, delete or clear resets it to Idle.
        val loginPasswordError = remember { mutableStateOf<PasswordVerifyState>(PasswordVerifyState.Idle) }
        // pendingStaffLogin and staffLoginConflictState together drive StaffLoginConflictDialog.
        // That dialog shows only while both are set and the conflict lists at least one device.
        val pendingStaffLogin = remember { mutableStateOf<PendingStaffLogin?>(null) }
        val staffLoginConflictState = remember { mutableStateOf<StaffLoginConflictUiState?>(null) }
        // Set from PosStaffSession.consumeForcedLogoutNotice after the first frame and cleared
        // when its dialog is dismissed. A null value shows no dialog.
        val forcedLogoutNotice = remember { mutableStateOf<StaffForcedLogoutNotice?>(null) }
        // Refresh-in-flight flag shared by each refreshLoginStaffAccounts call from this screen.
        // LoginContentBody also passes it on as the flag that blocks the staff-list retry action.
        val isStaffRefreshing = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        CoreLaunchedEffect(Unit) {
            isLoginContentVisible.value = true
        }

        // Stamps the open time again each time the dialog flag turns true, including opens that
        // did not go through onDigitInput.
        CoreLaunchedEffect(showInlinePasswordDialog.value) {
            if (showInlinePasswordDialog.value) {
                passwordDialogShownAtMs.value = SystemClock.elapsedRealtime()
            }
        }

        CoreLaunchedEffect(Unit) {
            awaitActivityFirstFrame()
            forcedLogoutNotice.value = PosStaffSession.consumeForcedLogoutNotice()
        }

        // Keyed on both id and name, so a rename of the same shop also refreshes the header text.
        CoreLaunchedEffect(shopInfoState?.id, shopInfoState?.name) {
            shopName.value = shopInfoState?.name?.trim().orEmpty()
        }

        // Initial staff load, run once, in this order: a quick snapshot; a local-database refresh
        // once the database is initialized; an optional request for fresh employee data; a reread
        // from the session; and up to six refresh passes while the list is still empty and the
        // cache is not ready. isStaffAccountsLoading follows each stage and ends false.
        CoreLaunchedEffect(Unit) {
            CoreLogger.perf(PERF_TAG, "login_staff_initial_snapshot count=${staffAccounts.value.size}")
            awaitActivityFirstFrame()
            val start = SystemClock.elapsedRealtime()
            // Cancellation is rethrown instead of being reported as a read failure.
            val preloadResult: Result<List<PosStaffAccount>> = try {
                Result.success(PosStaffSession.preloadLoginStaffAccounts())
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) {
                    throw throwable
                }
                Result.failure(throwable)
            }
            preloadResult.onSuccess { snapshot ->
                staffAccounts.value = snapshot
                // An empty snapshot does not end loading, because the database refresh below may
                // still supply accounts.
                if (snapshot.isNotEmpty()) {
                    isStaffAccountsLoading.value = false
                }
                CoreLogger.perf(
                    PERF_TAG,
                    "login_staff_snapshot_ready count=${snapshot.size} cost=${SystemClock.elapsedRealtime() - start}ms"
                )
            }.onFailure { throwable ->
                CoreLogger.w(
                    "LoginActivity",
                    "登录员工轻量快照读取失败：${throwable.javaClass.simpleName}"
                )
            }
            // The local refresh needs the database, so it waits for initialization after the
            // snapshot has already been shown.
            CoreDatabaseManager.awaitInitialized()
            // Loading now reflects only whether the snapshot produced anything; the cache-ready
            // check is added back after the refresh.
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty()
            // Local-only pass with networkRefresh = false. It may reset the password flow if the
            // selected account vanished, and it is skipped if another refresh is in flight.
            refreshLoginStaffAccounts(
                activity = this@LoginActivity,
                refreshInFlightState = isStaffRefreshing,
                staffAccountsState = staffAccounts,
                selectedIndexState = selectedUserIndex,
                nameOpenState = showInlinePasswordDialog,
                passwordTextState = loginPasswordText,
                passwordVerifyState = loginPasswordError,
                pendingLoginState = pendingStaffLogin,
                conflictState = staffLoginConflictState,
                source = "local_database",
                networkRefresh = false
            )
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                !PosStaffSession.isLoginStaffAccountsCacheReady()
            // The cached shop name is read on Dispatchers.IO and applied before the employee
            // request.
            val cachedShopName = withContext(Dispatchers.IO) {
                ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
            }
            shopName.value = cachedShopName
            // Runs only on a fresh entry that is not the first in the process (see onCreate). The
            // "return" source also requests a role-permission refresh.
            if (refreshOnInitialEntry) {
                requestLatestLoginEmployees(this@LoginActivity, "return")
            }
            val shopInfo = ShopInfoManager.peekShopInfo()
            shopName.value = shopInfo?.name?.trim().orEmpty()
            // Rereads the session list directly, not through refreshLoginStaffAccounts, so the
            // selection index is not matched again here.
            staffAccounts.value = PosStaffSession.getLoginStaffAccounts()
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                !PosStaffSession.isLoginStaffAccountsCacheReady()
            // A non-empty list ends the effect here; the retry loop below runs only when nothing
            // was found.
            if (staffAccounts.value.isNotEmpty()) {
                isStaffAccountsLoading.value = false
                return@CoreLaunchedEffect
            }

            // Retry while the staff cache is still empty and not ready.
            for (attempt in 0 until STAFF_SYNC_RETRY_COUNT) {
                // While the cache is not ready, each pass does a network refresh, since
                // networkRefresh defaults to true. Once the cache is ready, the list is just
                // reread from the session.
                if (!PosStaffSession.isLoginStaffAccountsCacheReady()) {
                    refreshLoginStaffAccounts(
                        activity = this@LoginActivity,
                        refreshInFlightState = isStaffRefreshing,
                        staffAccountsState = staffAccounts,
                        selectedIndexState = selectedUserIndex,
                        nameOpenState = showInlinePasswordDialog,
                        passwordTextState = loginPasswordText,
                        passwordVerifyState = loginPasswordError,
                        pendingLoginState = pendingStaffLogin,
                        conflictState = staffLoginConflictState,
                        source = "initial_retry_$attempt"
                    )
                } else {
                    staffAccounts.value = PosStaffSession.getLoginStaffAccounts()
                }
                // Stops as soon as there is something to show or the cache is ready, even when
                // that ready list is empty.
                if (staffAccounts.value.isNotEmpty() || PosStaffSession.isLoginStaffAccountsCacheReady()) {
                    break
                }
                // Attempt 0 only refreshes. Attempts 1 to 5 also request fresh employee data,
                // tagged empty_retry_1 to empty_retry_5.
                if (attempt > 0) {
                    requestLatestLoginEmployees(this@LoginActivity, "empty_retry_$attempt")
                }
                // No delay after attempt 5, the last pass, so the loop does not sleep before it
                // ends.
                if (attempt < 5) {
                    delay(STAFF_SYNC_RETRY_DELAY_MILLIS)
                }
            }
            // Loading ends after the loop whether or not any accounts arrived.
            isStaffAccountsLoading.value = false
        }

        DisposableEffect(Unit) {
            // The first resume is covered by the initial load above.
            var hasSkippedInitialResume = false
            // The first ON_RESUME this observer sees is skipped. That is either the event replayed
            // by addObserver when the activity is already resumed, or the next real one. Later
            // resumes run a network refresh with source "resume", on the composition scope.
            val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        if (!hasSkippedInitialResume) {
                            hasSkippedInitialResume = true
                        } else {
                            scope.launch {
                                refreshLoginStaffAccounts(
                                    activity = this@LoginActivity,
                                    refreshInFlightState = isStaffRefreshing,
                                    staffAccountsState = staffAccounts,
                                    selectedIndexState = selectedUserIndex,
                                    nameOpenState = showInlinePasswordDialog,
                                    passwordTextState = loginPasswordText,
                                    passwordVerifyState = loginPasswordError,
                                    pendingLoginState = pendingStaffLogin,
                                    conflictState = staffLoginConflictState,
                                    source = "resume"
                                )
                            }
                        }
                    }
                    else -> Unit
                }
            }
            // Registered on the activity lifecycle and removed when this composition leaves, so
            // the observer does not outlive the screen content.
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
            }
        }

        // Listener for master-data imports. It updates the shop name, runs a network refresh with
        // source "master_data_imported", then recomputes the loading flag. The same lambda
        // instance is passed to register and to unregister.
        DisposableEffect(Unit) {
            val masterDataListener: () -> Unit = {
                scope.launch {
                    shopName.value = ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
                    refreshLoginStaffAccounts(
                        activity = this@LoginActivity,
                        refreshInFlightState = isStaffRefreshing,
                        staffAccountsState = staffAccounts,
                        selectedIndexState = selectedUserIndex,
                        nameOpenState = showInlinePasswordDialog,
                        passwordTextState = loginPasswordText,
                        passwordVerifyState = loginPasswordError,
                        pendingLoginState = pendingStaffLogin,
                        conflictState = staffLoginConflictState,
                        source = "master_data_imported"
                    )
                    isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                        !PosStaffSession.isLoginStaffAccountsCacheReady()
                }
            }
            OrderSyncBridge.registerMasterDataImportedListener(masterDataListener)
            onDispose {
                OrderSyncBridge.unregisterMasterDataImportedListener(masterDataListener)
            }
        }

        // Verification runs again whenever the dialog is open and the typed text changes to a
        // non-empty value. Empty text or a closed dialog does nothing.
        CoreLaunchedEffect(showInlinePasswordDialog.value, loginPasswordText.value) {
            if (!showInlinePasswordDialog.value || loginPasswordText.value.isEmpty()) {
                return@CoreLaunchedEffect
            }
            // The index is checked against the raw account list. If there is no account at that
            // index, verification is skipped.
            val account = staffAccounts.value.getOrNull(selectedUserIndex.intValue) ?: return@CoreLaunchedEffect
            // Builds a LoginContentPasswordVerifier over the shared states and invokes it at once.
            // This effect reads nothing back from it.
            LoginContentPasswordVerifier(
                context = context,
                showPasswordDialog = showInlinePasswordDialog,
                passwordText = loginPasswordText,
                staffAccounts = staffAccounts,
                selectedUserIndex = selectedUserIndex,
                passwordVerifyState = loginPasswordError,
                pendingStaffLogin = pendingStaffLogin,
                staffLoginConflictState = staffLoginConflictState,
                activity = this@LoginActivity
            )()
        }

        CorePortraitContentScope(
            referenceWidthDp = 900f
        ) {
            // Arguments are positional. As passed here, the shop name becomes the header title,
            // the host-role text the badge, isStaffAccountsLoading the panel's busy flag, and
            // isStaffRefreshing the refresh guard. showInlinePasswordDialog fills both
            // dialog-visibility slots.
            LoginContentBody(
                userList, scope, this@LoginActivity, context, shopName.value, localHostStatusText, currentTime,
                businessDateText, loginRuntimeUiState, isLoginContentVisible, isLoginContentVisible, content,
                isStaffAccountsLoading, selectedUserIndex, pendingStaffLogin, staffLoginConflictState, staffAccounts,
                loginPasswordText, loginPasswordError, passwordDialogShownAtMs, showInlinePasswordDialog,
                isStaffRefreshing, showInlinePasswordDialog, forcedLogoutNotice
            )
        }
    }

    /** Refreshes the login staff list for callers outside this class (retry, return from background). */
    internal suspend fun refreshLoginStaffAccounts(
        refreshInFlight: MutableState<Boolean>,
        staffAccounts: MutableState<List<PosStaffAccount>>,
        selectedUserIndex: MutableIntState,
        showPasswordDialog: MutableState<Boolean>,
        passwordText: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        staffLoginConflictState: MutableState<StaffLoginConflictUiState?>,
        reason: String,
    ) = Companion.refreshLoginStaffAccounts(
        this, refreshInFlight, staffAccounts, selectedUserIndex, showPasswordDialog, passwordText,
        passwordVerifyState, pendingStaffLogin, staffLoginConflictState, reason,
    )

    /** Asks for the latest login employees for callers outside this class. */
    internal suspend fun requestLatestLoginEmployees(scene: String) =
        Companion.requestLatestLoginEmployees(this, scene)

    // Launches the destination page for the selected staff member. A caller that does not own the
    // route attempt waits for the owner of the same session; on failure the activated login is rolled back.
    internal suspend fun launchWithSelectedStaff(
        account: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin,
    ) {
        // Acquisition is keyed to this instance, not to the session. Whoever installs the attempt
        // first owns the launch; the session id matters only for later callers.
        val acquisition = acquireLoginRouteAttempt(activatedLogin.session.sessionId)
        if (!acquisition.ownedByCaller) {
            // A different session cannot share the running launch. Its own activated login is
            // undone before error throws IllegalStateException.
            if (acquisition.attempt.sessionId != activatedLogin.session.sessionId) {
                StaffLoginCoordinator.rollbackActivatedLogin(activatedLogin)
                error("其它员工登录路由正在分发")
            }
            // Same session: waits for the owner's launch. A normal completion returns here, while
            // an exceptional one makes await rethrow the owner's error.
            acquisition.attempt.completion.await()
            return
        }
        val attempt = acquisition.attempt
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            tag = "LoginTrace",
            message = "login_launch_destination start staffId=${account.id}",
        )
        try {
            // dispatchLaunchDestination returns false when no route was started. check then
            // throws, and the catch below rolls back.
            val launchResult = dispatchLaunchDestination(
                staff = account,
                activatedLogin = activatedLogin,
            )
            check(launchResult) { "登录成功后未找到可用的目标页面" }
            // The top bar avatar is updated only after a destination has started.
            PosTopBarSharedStateStore.updateStaffAvatar(
                avatarText = account.avatarText,
                avatarUrl = account.avatarUrl,
            )
            // Completing the deferred marks the launch as done. It releases waiting callers and
            // tells the catch below not to roll back later errors.
            attempt.completion.complete(Unit)
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "login_launch_destination finish staffId=${account.id} result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        } catch (throwable: Throwable) {
            // Once completion is done, the destination is already running. A later exception is
            // only logged; there is no rollback and it is not rethrown.
            if (attempt.completion.isCompleted) {
                CoreLogger.e("LoginTrace", "登录目标页已启动，忽略启动后收尾异常", throwable)
                return
            }
            // Post-login work prepared for this session is cancelled before the login is rolled
            // back.
            CoreCacheWarmupCoordinator.cancelPreparedPostLoginWork(activatedLogin.session.sessionId)
            StaffLoginCoordinator.rollbackActivatedLogin(activatedLogin)
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "login_launch_destination finish staffId=${account.id} result=error exception=${throwable::class.java.simpleName} cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
            // Failing the deferred makes any same-session waiter's await throw the same exception.
            attempt.completion.completeExceptionally(throwable)
            // The slot is freed only if it still holds this attempt, so a retry can create a new
            // one.
            synchronized(loginRouteAttemptLock) {
                if (loginRouteAttempt === attempt) {
                    loginRouteAttempt = null
                }
            }
            // Rethrown so the caller sees the launch failure after cleanup.
            throw throwable
        }
    }

    /**
     * Lays out header, clock, staff panel and footer in a padded column, with a settings button in
     * the bottom-right corner and the password, conflict and forced-logout dialogs on top. As
     * LoginContent calls it, passwordVisible carries the staff loading flag and loginInProgress
     * the refresh-in-flight flag. showConflictDialog and passwordDialogDismissRequest both carry
     * the password-dialog flag.
     */
    @Composable
    private fun LoginContentBody(
        localStaffUsers: List<LoginUserUiState>,
        scope: CoroutineScope,
        activity: LoginActivity,
        context: Context,
        headerTitle: String,
        headerSubtitle: String,
        timeText: String,
        dateText: String,
        runtime: LoginRuntimeUiState,
        showLogo: MutableState<Boolean>,
        showLogoLottieAnimation: State<Boolean>,
        loginAction: (@Composable (Modifier) -> Unit)?,
        passwordVisible: MutableState<Boolean>,
        selectedUserIndex: MutableIntState,
        pendingLogin: MutableState<PendingStaffLogin?>,
        conflictState: MutableState<StaffLoginConflictUiState?>,
        allStaffUsers: MutableState<List<PosStaffAccount>>,
        passwordInput: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        passwordDialogOpenedAtElapsedRealtime: MutableState<Long>,
        showConflictDialog: MutableState<Boolean>,
        loginInProgress: MutableState<Boolean>,
        passwordDialogDismissRequest: MutableState<Boolean>,
        forcedLogoutNotice: MutableState<StaffForcedLogoutNotice?>
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            val metrics = LocalComposeWindowMetrics.current
            // The scale goes to TimeBlock, which clamps it to 0.78..1. The spacer below the clock
            // uses it unclamped.
            val timeScale = metrics.shortHeightScale(shortRatio = 0.5625f, min = 0.525f, max = 0.78f)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = sdp(48),
                        vertical = sdp(22),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The logo URL comes from the collected shop info, falling back to the synchronous
                // peek, and ends up as BrandSection's avatarUrl.
                activity.LoginHeader(
                    headerTitle,
                    (ShopInfoManager.shopInfoState.collectAsStateWithLifecycle().value ?: ShopInfoManager.peekShopInfo())?.resolvedLogoUrl(),
                    headerSubtitle,
                    showLogo.value,
                )
                activity.TimeBlock(
                    timeText,
                    dateText,
                    timeScale,
                )
                // The gap below the clock shrinks with the raw scale. Example: scale 0.6 gives 60
                // × 0.6 = 36 sdp.
                Spacer(modifier = Modifier.height(sdp(60) * timeScale))

                // weight(1f) gives the panel the height left between clock and footer.
                // loginContentBoxContent reads that height as maxHeight.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    loginContentBoxContent(
                        metrics,
                        loginAction,
                        localStaffUsers,
                        context,
                        scope,
                        activity,
                        passwordVisible,
                        selectedUserIndex,
                        pendingLogin,
                        conflictState,
                        allStaffUsers,
                        passwordInput,
                        passwordVerifyState,
                        passwordDialogOpenedAtElapsedRealtime,
                        showConflictDialog,
                        loginInProgress,
                    )
                }

                val footerGapHeight =
                    metrics.proportionalHeight(LOGIN_FOOTER_SPACING_FRACTION, sdpAtLeast(24, 20f))
                Spacer(Modifier.height(footerGapHeight))
                // Footer values come from runtimeUiState and show its defaults until the runtime
                // load finishes.
                activity.FooterBar(
                    buildInfoText = runtime.buildInfoText,
                    deviceTypeText = runtime.footerDeviceType,
                    ipAddress = runtime.footerIp,
                    modifier = Modifier.align(Alignment.Start),
                )

            }

            //设置
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = sdp(12),
                        bottom = sdp(12)
                    ),
                verticalArrangement = Arrangement.spacedBy(sdp(14)),
                horizontalAlignment = Alignment.End
            ) {
                // Remembered per context. The lambda builds the extras on each click and picks the
                // settings entry by CoreDeviceSettingsEntry.isSelfService, with a flag asking the
                // settings page to return to this caller.
                val onSettingsClick = remember(context) {
                    {
                        val extras = Bundle().apply {
                            putBoolean(
                                "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER",
                                true
                            )
                        }
                        JumpCenter.jump(
                            context,
                            RouterConfig.settingsHomeActivityUri(CoreDeviceSettingsEntry.isSelfService()),
                            extras
                        )
                    }
                }
                activity.SettingsFloatingButton(onClick = { onSettingsClick() })
            }

            // The dialog user comes from the UI list, while onDigitInput checked the raw account
            // list. Both are built from the same staffAccounts value.
            val targetPasswordUser =
                localStaffUsers.getOrNull(selectedUserIndex.intValue)
            // Both flags in this condition are showInlinePasswordDialog as LoginContent passes
            // them. The dialog shows when that flag is set and the selected index points at a
            // user.
            if ((passwordDialogDismissRequest.value || showConflictDialog.value) && targetPasswordUser != null) {
                val password = passwordInput.value
                val verifyState = passwordVerifyState.value
                LoginPasswordDialog(
                    user = targetPasswordUser,
                    password = password,
                    verifyState = verifyState,
                    onDigitClick = remember {
                        { number: String ->
                            if (passwordInput.value.length < 6) {
                                // Caps input at 6 digits. With "12345", a digit makes "123456",
                                // and further digits are ignored. Each accepted change resets the
                                // verify state, and the new text triggers verification again in
                                // LoginContent.
                                passwordInput.value += number
                                passwordVerifyState.value = PasswordVerifyState.Idle
                            }
                        }
                    },
                    onDeleteClick = remember {
                        {
                            if (passwordInput.value.isNotEmpty()) {
                                // Removes the last digit. A shorter non-empty text triggers
                                // verification again; an empty one does not.
                                passwordInput.value = passwordInput.value.dropLast(1)
                                passwordVerifyState.value = PasswordVerifyState.Idle
                            }
                        }
                    },
                    onClearClick = remember {
                        {
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    onDismiss = remember {
                        {
                            // Dismiss closes the password dialog and discards the pending login,
                            // the conflict and the typed digits. The selected index stays as it
                            // is.
                            showConflictDialog.value = false
                            pendingLogin.value = null
                            conflictState.value = null
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    hint = stringResource(R.string.login_please_enter_the_short_login_password),
                )
            }

            val conflictPendingLogin = pendingLogin.value
            val conflictStateValue = conflictState.value
            // The conflict dialog needs a pending login, a conflict state and at least one
            // conflicting device. An empty device list shows nothing.
            if (conflictPendingLogin != null && conflictStateValue != null && conflictStateValue.devices.isNotEmpty()) {
                StaffLoginConflictDialog(
                    pendingLogin = conflictPendingLogin,
                    conflictState = conflictStateValue,
                    onCancel = remember {
                        {
                            // Cancel leaves the password-dialog flag as it is and only clears the
                            // pending login, the conflict and the typed digits.
                            pendingLogin.value = null
                            conflictState.value = null
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    onLoginReady = { account, login ->
                        scope.launchIsolated {
                            // completeStaffLogin receives the shared pending, conflict and
                            // password states together with the activity and context.
                            completeStaffLogin(
                                account, login, activity, pendingLogin, conflictState,
                                passwordInput, passwordVerifyState, context
                            )
                        }
                    },
                )
            }

            val staffForcedLogoutNotice = forcedLogoutNotice.value
            if (staffForcedLogoutNotice != null) {
                // Matches the notice to a staff account for the dialog, using the raw list as of
                // this composition.
                val forcedLogoutUser =
                    resolveForcedLogoutUser(
                        notice = staffForcedLogoutNotice,
                        accounts = allStaffUsers.value,
                    )
                StaffForcedLogoutDialog(
                    notice = staffForcedLogoutNotice,
                    user = forcedLogoutUser,
                    onDismiss = remember {
                        {
                            forcedLogoutNotice.value = null
                        }
                    },
                )
            }
        }
    }

    /**
     * 登录页主体区域。
     *
     * 按窗口比例计算面板高度；有注入的插槽时渲染插槽，
     * 否则渲染员工选择面板，交互回调通过 `remember` 缓存后注入。
     */
    @Composable
    private fun BoxWithConstraintsScope.loginContentBoxContent(
        metrics: ComposeWindowMetrics,
        platformWidgetSlot: (@Composable (Modifier) -> Unit)?,
        staffList: List<LoginUserUiState>,
        context: Context,
        scope: CoroutineScope,
        activity: LoginActivity,
        isLoggingIn: MutableState<Boolean>,
        selectedIndex: MutableIntState,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        conflictUiState: MutableState<StaffLoginConflictUiState?>,
        staffAccountsState: MutableState<List<PosStaffAccount>>,
        digitInput: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        passwordDialogOpenedAtElapsedRealtime: MutableState<Long>,
        showPasswordDialog: MutableState<Boolean>,
        loginBlocked: MutableState<Boolean>
    ) {
        // 面板高度按比例跟随窗口缩放，但不超过容器可用高度。
        val topImageHeight = metrics.proportionalHeight(LOGIN_PANEL_HEIGHT_FRACTION, sdp(556))
        // Example: if proportionalHeight returns 600 dp but the weighted Box only gets 480 dp, the
        // panel is 480 dp high.
        val panelSize = minOf(topImageHeight, maxHeight)

        if (platformWidgetSlot != null) {
            // 扩展点：允许外部注入自定义内容替代员工选择面板。
            platformWidgetSlot(
                Modifier.height(panelSize)
            )
        } else {
            // Passes the loading flag as the panel's busy state. The index callback opens the
            // password dialog via onDigitInput; the no-argument callback retries the staff list
            // via onStaffTapped.
            LoginSelectionPanel(
                staffList,
                isLoggingIn.value,
                Modifier.height(panelSize),
                remember(context) {
                    { index: Int ->
                        onDigitInput(
                            context = context,
                            selectedIndex = selectedIndex,
                            pendingStaffLogin = pendingStaffLogin,
                            conflictUiState = conflictUiState,
                            staffAccountsState = staffAccountsState,
                            digitInput = digitInput,
                            passwordVerifyState = passwordVerifyState,
                            passwordDialogOpenedAtElapsedRealtime = passwordDialogOpenedAtElapsedRealtime,
                            showPasswordDialog = showPasswordDialog,
                            index = index
                        )
                    }
                },
                remember(scope, activity) {
                    {
                        // The lambdas are remembered by context, or by scope and activity, only.
                        // They still see current values because they capture MutableState objects
                        // and read .value when invoked.
                        onStaffTapped(
                            scope = scope,
                            isLoggingIn = isLoggingIn,
                            loginBlocked = loginBlocked,
                            activity = activity,
                            staffAccountsState = staffAccountsState,
                            selectedIndex = selectedIndex,
                            showPasswordDialog = showPasswordDialog,
                            digitInput = digitInput,
                            passwordVerifyState = passwordVerifyState,
                            pendingStaffLogin = pendingStaffLogin,
                            conflictUiState = conflictUiState
                        )
                    }
                }
            )
        }
    }

    /**
     * 登录按钮回调：
     * - 登录进行中或被其它状态阻塞时直接忽略，避免并发触发；
     * - 否则标记登录中并启动登录流程。
     */
    private fun onStaffTapped(
        scope: CoroutineScope,
        isLoggingIn: MutableState<Boolean>,
        loginBlocked: MutableState<Boolean>,
        activity: LoginActivity,
        staffAccountsState: MutableState<List<PosStaffAccount>>,
        selectedIndex: MutableIntState,
        showPasswordDialog: MutableState<Boolean>,
        digitInput: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        conflictUiState: MutableState<StaffLoginConflictUiState?>
    ) {
        // As wired from LoginContentBody, isLoggingIn is the staff loading flag and loginBlocked
        // the refresh-in-flight flag. The call returns if either is set. Otherwise it raises the
        // loading flag and launches retryLoginStaffAccounts with both, passing the loading flag as
        // staffAccountsLoading.
        if (isLoggingIn.value || loginBlocked.value) return
        isLoggingIn.value = true
        scope.launchIsolated {
            retryLoginStaffAccounts(
                activity = activity,
                staffRefreshInFlight = loginBlocked,
                staffAccounts = staffAccountsState,
                selectedUserIndex = selectedIndex,
                showPasswordDialog = showPasswordDialog,
                passwordText = digitInput,
                passwordVerifyState = passwordVerifyState,
                pendingStaffLogin = pendingStaffLogin,
                staffLoginConflictState = conflictUiState,
                staffAccountsLoading = isLoggingIn
            )
        }
    }

    /**
     * 选择员工回调：
     * - 记录选中下标，清空待登录与冲突弹窗状态；
     * - 员工未设置数字密码时提示联系管理员；
     * - 否则重置密码输入与校验状态，打开数字密码弹窗。
     */
    private fun onDigitInput(
        context: Context,
        selectedIndex: MutableIntState,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        conflictUiState: MutableState<StaffLoginConflictUiState?>,
        staffAccountsState: MutableState<List<PosStaffAccount>>,
        digitInput: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        passwordDialogOpenedAtElapsedRealtime: MutableState<Long>,
        showPasswordDialog: MutableState<Boolean>,
        index: Int
    ) {
        // The index is stored before it is validated. The pending login and the conflict are
        // cleared even when the lookup below fails or the staff has no password.
        selectedIndex.intValue = index

        pendingStaffLogin.value = null
        conflictUiState.value = null
        // An index outside the raw account list stops here without opening the dialog.
        val staff =
            staffAccountsState.value.getOrNull(index) ?: return
        if (staff.shortPassword.isBlank()) {
            Toaster.show(context.getString(R.string.login_no_password_has_been_set_please_contact_the_administrator))
            return
        }
        digitInput.value = ""
        passwordVerifyState.value = PasswordVerifyState.Idle
        // Stamped here as well as by LoginContent's effect, so the open time is stored before the
        // dialog flag changes.
        passwordDialogOpenedAtElapsedRealtime.value = SystemClock.elapsedRealtime()
        CoreLogger.perf("LoginTrace", "short_password_dialog request staffId=${staff.id}")
        // The flag is set last, after the input was emptied, so the verification effect does
        // nothing until the first digit.
        showPasswordDialog.value = true
    }

    /**
     * 员工激活完成后，在协程中继续完成登录流程。
     */
    private fun onStaffLoginActivated(
        scope: CoroutineScope,
        activity: LoginActivity,
        passwordText: MutableState<String>,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        conflictUiState: MutableState<StaffLoginConflictUiState?>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        context: Context,
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin
    ) {
        scope.launchIsolated {
            completeStaffLogin(
                account = staff,
                login = activatedLogin,
                activity = activity,
                pendingStaffLogin = pendingStaffLogin,
                staffLoginConflictState = conflictUiState,
                passwordText = passwordText,
                passwordVerifyState = passwordVerifyState,
                context = context
            )
        }
    }

    // Header of the login screen: brand section on the left, server push, battery and network status on the right.
    @Composable
    fun LoginHeader(
        shopName: String,
        shopSubtitle: String?,
        syncRoleText: String,
        showServerPush: Boolean?,
    ) {
        // Shared top-bar state supplies the status items. A "server_push" or "network" item that
        // is missing, or not marked available, shows the crossed-out icon.
        val sharedState by PosTopBarSharedStateStore.state.collectAsStateWithLifecycle()
        val batteryState = rememberCoreBatteryState()
        val serverPushAvailable = sharedState.statusItems.firstOrNull { it.statusKey == "server_push" }?.available == true
        val networkAvailable = sharedState.statusItems.firstOrNull { it.statusKey == "network" }?.available == true

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            BrandSection(
                shopName = shopName,
                avatarUrl = shopSubtitle,
                syncRoleText = syncRoleText,
                modifier = Modifier
                    .weight(1f)
                    .padding(end = 24.sdp()),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // showServerPush is nullable. Only true shows the cloud chip; null hides it just
                // as false does.
                if (showServerPush == true) {
                    StatusIconChip {
                        Icon(
                            imageVector = if (serverPushAvailable) {
                                Icons.Default.Cloud
                            } else {
                                Icons.Default.CloudOff
                            },
                            contentDescription = null,
                            modifier = Modifier.size(30.sdp()),
                            tint = Color.White,
                        )
                    }
                }
                // The battery chip appears only when a battery is reported present.
                if (batteryState.present) {
                    StatusIconChip {
                        CoreBatteryIndicator(
                            modifier = Modifier
                                .width(32.sdp())
                                .height(18.sdp()),
                            state = batteryState,
                        )
                    }
                }
                StatusIconChip {
                    Icon(
                        imageVector = if (networkAvailable) {
                            Icons.Default.Wifi
                        } else {
                            Icons.Default.WifiOff
                        },
                        contentDescription = null,
                        modifier = Modifier.size(30.sdp()),
                        tint = Color.White,
                    )
                }
            }
        }
    }

    /**
     * 商标展示区域
     */
    @Composable
    fun BrandSection(
        shopName: String,
        avatarUrl: String?,
        syncRoleText: String,
        modifier: Modifier = Modifier
    ) {
        // Shows a 100 sdp circular image from avatarUrl on a light background, the shop name when
        // it is not blank, and a bordered badge with syncRoleText. The fallback slot passed to
        // CoreRemoteAvatarImage draws nothing.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(24.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(100.sdp())
                    .clip(CircleShape).background(Color(0xFFF7F3EC)),
                contentAlignment = Alignment.TopStart
            ) {
                CoreRemoteAvatarImage(
                    url = avatarUrl,
                    modifier = Modifier.fillMaxSize(), // 占满圆形区域
                    fallback = {
                    }
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.sdp()),
                horizontalAlignment = Alignment.Start
            ) {
                if (shopName.isNotBlank()) {
                    // Single line, ellipsized, with font padding off and line height fixed at 43
                    // ssp, so the row height stays the same for any name.
                    Text(
                        text = shopName,
                        color = Color.White,
                        fontSize = 36.ssp(),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        modifier = Modifier.heightIn(min=43.sdp()),          // 至少 43 单位高度
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 43.ssp(),
                        letterSpacing = 0.ssp(),
                        softWrap = false,
                        fontFamily = FontFamily.SansSerif,
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
                Surface(
                    shape = RoundedCornerShape(4.sdp()),
                    color = Color.Transparent,
                    border = BorderStroke(1.dp, Color(0xE6FFFFFF))
                ) {
                    Text(
                        text = syncRoleText,
                        color = Color.White,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 4.sdp())
                    )
                }
            }
        }
    }

    /**
     * Circular 64 sdp holder for one status icon, filled with white at alpha 0x26, about 15 %.
     */
    @Composable
    fun StatusIconChip(content: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .size(sdp(64))
                .clip(CircleShape)
                .background(Color(0x26FFFFFF)),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }

    /**
     * Large clock and business-date line, scaled together. Example: scale 0.6 is raised to 0.78,
     * so the clock uses 132 × 0.78 ≈ 103 ssp and the date 32 × 0.78 ≈ 25 ssp. A scale of 1.2 is
     * lowered to 1.
     */
    @Composable
    fun TimeBlock(currentTime: String, businessDate: String, scale: Float = 1f) {
        val safeScale = scale.coerceIn(LOGIN_MIN_VERTICAL_SCALE, 1f)
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sdp(10) * safeScale)
        ) {
            Text(
                text = currentTime,
                color = Color.White,
                fontSize = ssp(132) * safeScale,
                fontWeight = FontWeight.Light,
                lineHeight = ssp(132) * safeScale
            )
            // businessDate fills the placeholder of the login_business_days_format string.
            Text(
                text = stringResource(R.string.login_business_days_format, businessDate),
                color = Color.White,
                fontSize = ssp(32) * safeScale,
                fontWeight = FontWeight.Normal
            )
        }
    }

    /**
     * Brand image above a single line that joins build info, device type text and IP with " | ".
     */
    @Composable
    fun FooterBar(
        buildInfoText: String,
        deviceTypeText: String,
        ipAddress: String,
        modifier: Modifier = Modifier
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(sdp(8)),
            horizontalAlignment = Alignment.Start
        ) {
            LuckyPosBrandImage(
                modifier = Modifier
                    .width(sdp(192))
                    .height(sdp(40))
            )
            Text(
                text = "$buildInfoText | $deviceTypeText | $ipAddress",
                color = Color(0xCCFFFFFF),
                fontSize = ssp(22)
            )
        }
    }

    /**
     * Clickable box that exposes Role.Button and the localized settings label to accessibility
     * services. The same text is the icon's content description.
     */
    @Composable
    fun SettingsFloatingButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
    ) {
        val settingsText = stringResource(com.selvero.xyxpos.corebase.R.string.core_base_settings)
        Box(
            modifier = modifier
                .size(sdpAtLeast(52, 48f))
                .clickable(
                    onClick = onClick,
                    role = Role.Button,
                    onClickLabel = settingsText,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(com.selvero.xyxpos.core.R.drawable.core_login_settings),
                contentDescription = settingsText,
                modifier = Modifier.size(sdpAtLeast(52, 36f)),
            )
        }
    }

    /**
     * Seeded synchronously, so the first frame already shows the time, then refreshed every
     * second. With HH:mm most writes store an equal string, and the default structural equality of
     * mutableStateOf skips recomposition for those.
     */
    @Composable
    fun rememberCurrentTimeText(): String {
        val timeText = remember {
            mutableStateOf(nowTimeText())
        }
        // Refresh the displayed clock once per second.
        CoreLaunchedEffect(Unit) {
            while (true) {
                timeText.value = nowTimeText()
                delay(1000L)
            }
        }
        return timeText.value
    }

    /**
     * The shop's business day, formatted as a two-digit day and an abbreviated English month.
     * Shows "--" when rememberShopBusinessDayText returns null.
     */
    @Composable
    fun rememberBusinessDateText(): String {
        val fallbackText = "--"
        return rememberShopBusinessDayText(
            pattern = "dd MMM",
            locale = Locale.ENGLISH,
        ) ?: fallbackText
    }

    /**
     * Current time in 24-hour HH:mm, formatted by CoreTimeManager.formatShopDateTime.
     */
    fun nowTimeText(): String {
        return CoreTimeManager.formatShopDateTime(System.currentTimeMillis(), "HH:mm")
    }

    /**
     * Without saved config, returns the "unassigned" label. Otherwise it loads the config with the
     * default device display name and maps its device type to a label. Callers here run it on
     * Dispatchers.IO, directly or through resolveLaunchDestination.
     */
    fun resolveCurrentDeviceTypeText(context: Context): String {
        val localConfigStore = SyncLocalConfigStore(context.applicationContext)
        if (!localConfigStore.hasSavedConfig()) {
            return context.getString(com.selvero.xyxpos.core.R.string.core_common_unassigned)
        }
        return localConfigStore.load(DeviceIdentifierUtils.defaultDeviceDisplayName()).deviceType.toFooterDisplayText(context)
    }

    /**
     * Exhaustive when over SyncDeviceType used as an expression. A new device type will not
     * compile until it gets a label here and a destination in resolveLaunchDestination.
     */
    private fun SyncDeviceType.toFooterDisplayText(context: Context): String {
        return when (this) {
            SyncDeviceType.POS -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_cashier_pos)
            }

            SyncDeviceType.SUB_DEVICE -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_kitchen_kds)
            }

            SyncDeviceType.WAITER -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_server_app)
            }

            SyncDeviceType.SELF_ORDER -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_self_order_kiosk)
            }

            SyncDeviceType.AD_DISPLAY -> {
                context.getString(com.selvero.xyxpos.core.R.string.core_common_digital_signage)
            }

            SyncDeviceType.DINING_QUEUE -> {
                context.getString(com.selvero.xyxpos.core.R.string.device_purpose_dining_queue)
            }
        }
    }

    fun resolveDeviceIpv4Address(): String {
        // First non-loopback address without ':' (i.e. IPv4); failures other than cancellation fall back to "--".
        val ipv4Address = try {
            // Interfaces are scanned in the order the platform lists them, and the first matching
            // address wins.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { networkInterface -> Collections.list(networkInterface.inetAddresses) }
                .firstOrNull { address ->
                    !address.isLoopbackAddress && address.hostAddress?.contains(':') == false
                }
                ?.hostAddress
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        return ipv4Address
            .orEmpty()
            .ifBlank { "--" }
    }

    /**
     * Menu page, used for both the POS and waiter destinations. It is started without animation
     * and with the post-login extra.
     */
    private fun openMenuActivity(): Boolean {
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.menuActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    /**
     * Device assignment is dispatched through JumpCenter.dispatch with only the
     * auto-dispatch-after-apply flag, not the post-login extra the other destinations get.
     */
    private fun openDeviceAssignmentActivity(): Boolean {
        return startedLoginDestination(
                JumpCenter.dispatch(
                    context = this,
                    uri = RouterConfig.deviceAssignmentActivityUri(),
                    bundle = Bundle().apply {
                        putBoolean("extra_auto_dispatch_after_apply", true)
                    },
                ),
            )
    }

    private fun openKdsActivity(): Boolean {
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.kdsMainActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    private fun openSelfOrderActivity(): Boolean {
        return startedLoginDestination(
            JumpCenter.dispatchWithoutAnimation(
                context = this,
                uri = RouterConfig.selfOrderChooseActivityUri(),
                extras = postLoginDestinationBundle(),
            ),
        )
    }

    /**
     * Extras with the post-login destination flag set to true, attached to each destination launch
     * except device assignment.
     */
    private fun postLoginDestinationBundle(): Bundle {
        return Bundle().apply {
            putBoolean("com.selvero.xyxpos.core.app.EXTRA_POST_LOGIN_DESTINATION", true)
        }
    }

    /**
     * Decides where a logged-in staff member goes, based on the saved device type; it never
     * returns LOGIN. It reads config synchronously, and both callers here invoke it on
     * Dispatchers.IO.
     */
    internal fun resolveLaunchDestination(): LoginLaunchDestination {
        val applicationContext = applicationContext
        val localConfigStore = SyncLocalConfigStore(applicationContext)
        val hasSavedConfig = localConfigStore.hasSavedConfig()
        // The log line reads the config a second time through resolveCurrentDeviceTypeText.
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve hasSavedConfig=$hasSavedConfig prefsName=sync_local_device_config deviceType=${resolveCurrentDeviceTypeText(this)}",
        )
        // Without saved config the device has no assigned type yet, so the staff member is sent to
        // device assignment.
        if (!hasSavedConfig) {
            CoreLogger.w(
                "LoginActivity",
                "device_launch_resolve result=DEVICE_ASSIGNMENT reason=no_saved_config " +
                    "SyncLocalConfig 中缺少设备用途或 display_name。" +
                    "激活流程应在登录前通过 applyLocalConfig 写入设备配置。",
            )
            return LoginLaunchDestination.DEVICE_ASSIGNMENT
        }
        val defaultDisplayName = DeviceIdentifierUtils.defaultDeviceDisplayName()
        val config = localConfigStore.load(defaultDisplayName)
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve configLoaded=true sn=${config.sn} displayName=${config.displayName} " +
                "deviceType=${config.deviceType.name} channelType=${config.channelType.name} " +
                "defaultDisplayName=$defaultDisplayName",
        )
        // POS and waiter both end in the menu page and sub devices in KDS; each other type has its
        // own home.
        val destination = when (config.deviceType) {
            SyncDeviceType.POS -> LoginLaunchDestination.POS_HOME
            SyncDeviceType.SUB_DEVICE -> LoginLaunchDestination.KDS_HOME
            SyncDeviceType.WAITER -> LoginLaunchDestination.WAITER_HOME
            SyncDeviceType.SELF_ORDER -> LoginLaunchDestination.SELF_ORDER_HOME
            SyncDeviceType.AD_DISPLAY -> LoginLaunchDestination.AD_HOME
            SyncDeviceType.DINING_QUEUE -> LoginLaunchDestination.DINING_QUEUE_HOME
        }
        CoreLogger.i(
            "LoginActivity",
            "device_launch_resolve result=$destination deviceType=${config.deviceType.name} source=sync_config",
        )
        return destination
    }

    /**
     * The three lookups run one after another, each in its own withContext switch to
     * Dispatchers.IO. Fields not passed, such as buildInfoText, keep their constructor defaults.
     */
    private suspend fun loadLoginRuntimeUiState(context: Context): LoginRuntimeUiState = coroutineScope {
        LoginRuntimeUiState(
            launchDestination = withContext(Dispatchers.IO) { resolveLaunchDestination() },
            footerDeviceType = withContext(Dispatchers.IO) { resolveCurrentDeviceTypeText(context) },
            footerIp = withContext(Dispatchers.IO) { resolveDeviceIpv4Address() }
        )
    }

    private suspend fun dispatchLaunchDestination(
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin
    ): Boolean {
        val startedAt = SystemClock.elapsedRealtime()
        // LOGIN means runtimeUiState has no usable destination yet, for example when a login
        // finishes before onCreate's load assigns it. In that case the destination is resolved
        // here on Dispatchers.IO.
        val cachedDestination = runtimeUiState.launchDestination
        // A cached destination other than LOGIN is used directly; otherwise it is resolved off the main thread.
        val destination = if (cachedDestination != LoginLaunchDestination.LOGIN) {
            cachedDestination
        } else {
            withContext(Dispatchers.IO) { resolveLaunchDestination() }
        }
        CoreLogger.i(
            TAG,
            "device_dispatch_destination destination=$destination cached=${cachedDestination != LoginLaunchDestination.LOGIN} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
        )
        var routeDispatched = when (destination) {
            // POS and waiter call the coordinator directly, with a positional true and the
            // login-session persist hook, before opening the menu page.
            LoginLaunchDestination.POS_HOME -> {
                CoreCacheWarmupCoordinator.preparePostLoginWork(
                    staff,
                    true,
                    activatedLogin.session.sessionId,
                    PostLoginWorkPersist(activatedLogin)
                )
                openMenuActivity()
            }
            LoginLaunchDestination.WAITER_HOME -> {
                CoreCacheWarmupCoordinator.preparePostLoginWork(
                    staff,
                    true,
                    activatedLogin.session.sessionId,
                    PostLoginWorkPersist(activatedLogin)
                )
                openMenuActivity()
            }
            LoginLaunchDestination.KDS_HOME -> {
                // KDS, self-order, ad display and device assignment go through
                // preparePostLoginWork. Dining queue prepares no post-login work.
                preparePostLoginWork(staff, activatedLogin)
                openKdsActivity()
            }
            LoginLaunchDestination.SELF_ORDER_HOME -> {
                preparePostLoginWork(staff, activatedLogin)
                openSelfOrderActivity()
            }
            LoginLaunchDestination.AD_HOME -> {
                preparePostLoginWork(staff, activatedLogin)
                startedLoginDestination(
                    JumpCenter.dispatchWithoutAnimation(
                        context = this,
                        uri = RouterConfig.adMainActivityUri(),
                        extras = postLoginDestinationBundle()
                    )
                )
            }
            LoginLaunchDestination.DINING_QUEUE_HOME -> {
                startedLoginDestination(
                    JumpCenter.dispatchWithoutAnimation(
                        context = this,
                        uri = RouterConfig.diningQueueTerminalActivityUri(),
                        extras = postLoginDestinationBundle()
                    )
                )
            }
            LoginLaunchDestination.DEVICE_ASSIGNMENT -> {
                CoreLogger.w(TAG, "device_dispatch_destination action=open_device_assignment 设备类型未分配，跳转到设备分配页")
                // Device assignment prepares post-login work with createShiftAfterLogin = false.
                preparePostLoginWork(staff, activatedLogin, createShiftAfterLogin = false)
                openDeviceAssignmentActivity()
            }
            LoginLaunchDestination.LOGIN -> {
                false
            }
        }
        // Deferred post-login work is resumed only after a route has started. A failure there, or
        // even in logging it, is swallowed and does not change the returned result, so
        // launchWithSelectedStaff does not roll back a started destination.
        if (routeDispatched) {
            runCatching {
                CoreCacheWarmupCoordinator.resumePostLoginWorkAfterRouteStarted()
            }.onFailure { error ->
                runCatching {
                    CoreLogger.e("LoginTrace", "登录路由已启动，后台任务接续失败", error)
                }
            }
        }
        return routeDispatched
    }

    // The first caller creates and owns the attempt; later callers share the existing one.
    private fun acquireLoginRouteAttempt(sessionId: String): LoginRouteAttemptAcquisition {
        // The sessionId argument is stored only when a new attempt is created. An existing attempt
        // is returned whatever its session, and launchWithSelectedStaff compares the sessions.
        return synchronized(loginRouteAttemptLock) {
            loginRouteAttempt?.let { current ->
                return@synchronized LoginRouteAttemptAcquisition(current, ownedByCaller = false)
            }
            val created = LoginRouteAttempt(
                sessionId = sessionId,
                completion = CompletableDeferred()
            )
            loginRouteAttempt = created
            LoginRouteAttemptAcquisition(created, ownedByCaller = true)
        }
    }

    /**
     * Shared setup for the destinations that use named arguments. createShiftAfterLogin defaults
     * to true; only the device assignment branch passes false.
     */
    private fun preparePostLoginWork(
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin,
        createShiftAfterLogin: Boolean = true
    ) {
        CoreCacheWarmupCoordinator.preparePostLoginWork(
            staff = staff,
            loginSessionId = activatedLogin.session.sessionId,
            persistLoginSession = PostLoginWorkPersist(activatedLogin),
            createShiftAfterLogin = createShiftAfterLogin
        )
    }

    @Composable
    fun LoginScreenPreview() {
        OrderSystemTheme {
            LoginContent()
        }
    }

    /**
     * One destination launch: the session it belongs to, and a deferred completed normally when
     * the destination started or exceptionally when the launch failed.
     */
    private data class LoginRouteAttempt(
        val sessionId: String,
        val completion: CompletableDeferred<Unit>
    )

    /**
     * Result of acquireLoginRouteAttempt. ownedByCaller is true only for the caller that created
     * the attempt.
     */
    private data class LoginRouteAttemptAcquisition(
        val attempt: LoginRouteAttempt,
        val ownedByCaller: Boolean
    )
}
