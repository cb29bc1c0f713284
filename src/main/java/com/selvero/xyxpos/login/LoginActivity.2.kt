package com.selvero.xyxpos.login

import android.os.SystemClock
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.CorePortraitContentScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.topbar.posRoleLabelResource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    companion object {
        private const val PERF_TAG = "RefreshTrace"
    }

    private var refreshOnInitialEntry = false

    @Composable
    fun LoginContent(content: (@Composable (Modifier) -> Unit)? = null): Unit {
        val context = LocalContext.current
        val currentTime = rememberCurrentTimeText()
        val businessDateText = rememberBusinessDateText()
        val loginRuntimeUiState = runtimeUiState
        val localHostState by OrderSyncBridge
            .localHostState
            .collectAsStateWithLifecycle()
        @StringRes val localHostStatusRes = posRoleLabelResource(localHostState)
        val localHostStatusText = stringResource(localHostStatusRes)
        val shopInfoState by ShopInfoManager.shopInfoState.collectAsStateWithLifecycle()
        val currentShopInfo = ShopInfoManager.peekShopInfo()
        // Falls back to the direct peek while the state flow value is null.
        val shopInfo = shopInfoState ?: currentShopInfo
        val shopLogoUrl = shopInfo?.resolvedLogoUrl()

        val shopName = remember {
            mutableStateOf(
                ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
            )
        }
        val selectedUserIndex = remember { mutableIntStateOf(0) }
        val staffAccounts = remember {
            mutableStateOf(
                PosStaffSession.getLoginStaffAccounts()
            )
        }
        // Starts in loading only when there are no accounts and the cache is not ready; a ready
        // but empty cache is not loading.
        val isStaffAccountsLoading = remember {
            mutableStateOf(
                staffAccounts.value.isEmpty() &&
                    !PosStaffSession.isLoginStaffAccountsCacheReady()
            )
        }
        // Rebuilt only when the account list value changes.
        val userList = remember(
            staffAccounts.value
        ) { staffAccounts.value.map { it.toLoginUserUiState() } }
        val showInlinePasswordDialog = remember { mutableStateOf(false) }
        val isLoginContentVisible = remember { mutableStateOf(false) }
        val passwordDialogShownAtMs = remember { mutableStateOf(0L) }
        val loginPasswordText = remember { mutableStateOf("") }
        val loginPasswordError = remember { mutableStateOf<PasswordVerifyState>(PasswordVerifyState.Idle) }
        val pendingStaffLogin = remember { mutableStateOf<PendingStaffLogin?>(null) }
        val staffLoginConflictState = remember { mutableStateOf<StaffLoginConflictUiState?>(null) }
        val forcedLogoutNotice = remember { mutableStateOf<StaffForcedLogoutNotice?>(null) }
        val isStaffRefreshing = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()

        CoreLaunchedEffect(Unit) {
            isLoginContentVisible.value = true
        }

        // The elapsed realtime clock is monotonic, so the stored time is unaffected by wall clock
        // changes.
        CoreLaunchedEffect(showInlinePasswordDialog.value) {
            if (showInlinePasswordDialog.value) {
                passwordDialogShownAtMs.value = SystemClock.elapsedRealtime()
            }
        }

        // The notice is read only after the first frame, so it appears over the drawn screen.
        CoreLaunchedEffect(Unit) {
            awaitActivityFirstFrame()
            forcedLogoutNotice.value = PosStaffSession.consumeForcedLogoutNotice()
        }

        // Keyed on id and name, so a name change for the same shop still updates the title.
        CoreLaunchedEffect(shopInfoState?.id, shopInfoState?.name) {
            shopName.value = shopInfoState?.name?.trim().orEmpty()
        }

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
                // An empty snapshot leaves the loading flag as it was, so an empty list is not
                // shown as final before the database is ready.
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
            CoreDatabaseManager.awaitInitialized()
            // Once the database is initialized, loading depends only on whether any accounts are
            // present.
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty()
            refreshLoginStaffAccounts(
                isStaffRefreshing = isStaffRefreshing,
                staffAccounts = staffAccounts,
                selectedUserIndex = selectedUserIndex,
                showInlinePasswordDialog = showInlinePasswordDialog,
                loginPasswordText = loginPasswordText,
                loginPasswordError = loginPasswordError,
                pendingStaffLogin = pendingStaffLogin,
                staffLoginConflictState = staffLoginConflictState,
                reason = "local_database",
                false
            )
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                !PosStaffSession.isLoginStaffAccountsCacheReady()
            // The peek runs on the IO dispatcher, off the main thread.
            val cachedShopName = withContext(Dispatchers.IO) {
                ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
            }
            shopName.value = cachedShopName
            // When the flag is set, a fetch of the latest employees is requested with reason
            // "return" before the session list is re-read.
            if (refreshOnInitialEntry) {
                requestLatestLoginEmployees("return")
            }
            val shopInfo = ShopInfoManager.peekShopInfo()
            shopName.value = shopInfo?.name?.trim().orEmpty()
            staffAccounts.value = PosStaffSession.getLoginStaffAccounts()
            isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                !PosStaffSession.isLoginStaffAccountsCacheReady()
            // With accounts present the retry loop is skipped entirely.
            if (staffAccounts.value.isNotEmpty()) {
                isStaffAccountsLoading.value = false
                return@CoreLaunchedEffect
            }

            // Retry while the staff cache is still empty and not ready.
            for (attempt in 0 until 6) {
                if (!PosStaffSession.isLoginStaffAccountsCacheReady()) {
                    refreshLoginStaffAccounts(
                        isStaffRefreshing = isStaffRefreshing,
                        staffAccounts = staffAccounts,
                        selectedUserIndex = selectedUserIndex,
                        showInlinePasswordDialog = showInlinePasswordDialog,
                        loginPasswordText = loginPasswordText,
                        loginPasswordError = loginPasswordError,
                        pendingStaffLogin = pendingStaffLogin,
                        staffLoginConflictState = staffLoginConflictState,
                        reason = "initial_retry_$attempt"
                    )
                } else {
                    staffAccounts.value = PosStaffSession.getLoginStaffAccounts()
                }
                // Stop as soon as accounts exist or the cache reports ready, even if the list is
                // still empty.
                if (staffAccounts.value.isNotEmpty() || PosStaffSession.isLoginStaffAccountsCacheReady()) {
                    break
                }
                // The first attempt only re-reads locally; remote requests start from the second
                // attempt.
                if (attempt > 0) {
                    requestLatestLoginEmployees("empty_retry_$attempt")
                }
                if (attempt < 5) {
                    delay(2_000)
                }
            }
            // Always cleared after the loop, so the loading state ends even if no accounts were
            // found.
            isStaffAccountsLoading.value = false
        }

        DisposableEffect(Unit) {
            // The first resume is covered by the initial load above.
            var hasSkippedInitialResume = false
            val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // The first ON_RESUME only sets the flag; every later resume triggers a
                        // refresh.
                        if (!hasSkippedInitialResume) {
                            hasSkippedInitialResume = true
                        } else {
                            // Launched in the composition scope, so a refresh still running is
                            // cancelled when the screen leaves composition.
                            scope.launch {
                                refreshLoginStaffAccounts(
                                    isStaffRefreshing = isStaffRefreshing,
                                    staffAccounts = staffAccounts,
                                    selectedUserIndex = selectedUserIndex,
                                    showInlinePasswordDialog = showInlinePasswordDialog,
                                    loginPasswordText = loginPasswordText,
                                    loginPasswordError = loginPasswordError,
                                    pendingStaffLogin = pendingStaffLogin,
                                    staffLoginConflictState = staffLoginConflictState,
                                    reason = "resume"
                                )
                            }
                        }
                    }
                    else -> Unit
                }
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
            }
        }

        DisposableEffect(Unit) {
            // The shop name is re-read before the staff refresh, so both reflect the imported
            // master data.
            val masterDataListener: () -> Unit = {
                scope.launch {
                    shopName.value = ShopInfoManager.peekShopInfo()?.name?.trim().orEmpty()
                    refreshLoginStaffAccounts(
                        isStaffRefreshing = isStaffRefreshing,
                        staffAccounts = staffAccounts,
                        selectedUserIndex = selectedUserIndex,
                        showInlinePasswordDialog = showInlinePasswordDialog,
                        loginPasswordText = loginPasswordText,
                        loginPasswordError = loginPasswordError,
                        pendingStaffLogin = pendingStaffLogin,
                        staffLoginConflictState = staffLoginConflictState,
                        reason = "master_data_imported"
                    )
                    // Recomputed after the refresh because the import may have filled the cache.
                    isStaffAccountsLoading.value = staffAccounts.value.isEmpty() &&
                        !PosStaffSession.isLoginStaffAccountsCacheReady()
                }
            }
            OrderSyncBridge.registerMasterDataImportedListener(masterDataListener)
            onDispose {
                // Unregistering on dispose stops imports from launching work after the screen is
                // gone.
                OrderSyncBridge.unregisterMasterDataImportedListener(masterDataListener)
            }
        }

        // Keyed on dialog visibility and text, so this runs again after each edit of the password.
        CoreLaunchedEffect(showInlinePasswordDialog.value, loginPasswordText.value) {
            // A hidden dialog or an empty password never triggers verification.
            if (!showInlinePasswordDialog.value || loginPasswordText.value.isEmpty()) {
                return@CoreLaunchedEffect
            }
            // An index past the end of the list, for example after a refresh shrank it, skips
            // verification without an error.
            val account = staffAccounts.value.getOrNull(selectedUserIndex.intValue) ?: return@CoreLaunchedEffect
            verifyStaffPassword(
                context = context,
                account = account,
                password = loginPasswordText.value,
                passwordVerifyState = loginPasswordError,
                pendingStaffLogin = pendingStaffLogin,
                staffLoginConflictState = staffLoginConflictState
            )
        }

        CorePortraitContentScope(
            referenceWidth = 900f
        ) {
        }
    }

}
