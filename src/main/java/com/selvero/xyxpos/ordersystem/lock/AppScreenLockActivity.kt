/*
 * Shows a lock screen over the app that is passed either by a tap or by the six-digit short
 * password of the logged-in staff account. On create, it checks AppScreenLockLauncher, secures the
 * window and swallows back presses. It then loads the identity on the IO dispatcher, which sets
 * the authentication mode in uiState. Digits from the Compose screen build the password, and the
 * sixth digit starts verification. Verification asks LoginAttemptLimiter about lockouts before and
 * after the comparison, and on success it calls AppScreenLockStore.markUnlocked and finishes. The
 * authentication mode gates each input callback, and verificationInProgress also gates the
 * password callbacks.
 */
package com.selvero.xyxpos.ordersystem.lock

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.base.PosActivityBackground
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.login.LoginAttemptLimiter
import com.selvero.xyxpos.login.PasswordVerifyState
import com.selvero.xyxpos.login.toLoginUserUiState
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class AppScreenLockActivity : BaseActivity() {
    /**
     * Compose state, so each reassignment with a copy recomposes the screen; it keeps its default
     * value until loadCurrentStaffAccount finishes.
     */
    private var uiState by mutableStateOf(AppScreenLockUiState())
    /**
     * Stored short password of the locked account, passed to screenLockShortPasswordMatches; it
     * stays empty until a LoginStaff identity loads, and verification refuses to run while it is
     * blank.
     */
    private var expectedShortPasswordHash: String = ""
    /**
     * Account whose attempts LoginAttemptLimiter counts; zero means nothing is loaded, and
     * verification is skipped for any value of zero or below.
     */
    private var lockedStaffId: Long = 0
    /**
     * Set when a verification coroutine starts and cleared after the failure feedback; the success
     * path does not clear it because the activity finishes.
     */
    private var verificationInProgress = false
    override val activityBackgroundSpec: ActivityBackgroundSpec = PosActivityBackground.spec

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the current purpose does not allow the lock, the store is marked unlocked before
        // closing, so it does not stay locked with no lock screen shown.
        if (!AppScreenLockLauncher.allowsCurrentPurpose()) {
            AppScreenLockStore.markUnlocked()
            finish()
            return
        }
        configureLockWindow()
        // An empty callback consumes every back press.
        onBackPressedDispatcher.addCallback(this) {
            // 锁屏页禁止通过返回键绕过锁屏。
        }
        loadCurrentStaffAccount()
    }

    override fun onResume() {
        super.onResume()
        if (!AppScreenLockLauncher.allowsCurrentPurpose()) {
            AppScreenLockStore.markUnlocked()
            finish()
            return
        }
        // The lock may have been cleared while this screen was in the background; in that case it
        // closes without changing the store.
        if (!AppScreenLockStore.isLocked()) {
            finish()
        }
    }

    @Composable
    override fun ScreenContent() {
        AppScreenLockScreen(
            uiState = uiState,
            onDigitClick = ::appendDigit,
            onDeleteClick = ::deleteDigit,
            onClearClick = ::clearPassword,
            onUnlockClick = ::unlockWithoutPassword
        )
    }

    /**
     * Any exception thrown inside runCatching ends in UNAVAILABLE mode. This includes the require
     * checks for a missing account or a blank short password. A cancellation is rethrown by the
     * first onFailure, so the logging branch never sees it.
     */
    private fun loadCurrentStaffAccount() {
        lifecycleScope.launchIsolated {
            runCatching {
                withContext(Dispatchers.IO) {
                    // 解锁身份始终来自本地数据库。
                    val deviceType = OrderSyncTaskService.currentLocalDeviceType()
                        ?: SyncLocalConfigStore(this@AppScreenLockActivity).loadDeviceTypeOrNull()
                    // Sub devices skip the database session lookup entirely and resolve the mode
                    // with a null session.
                    val isSubDevice = deviceType == SyncDeviceType.SUB_DEVICE
                    val currentSession = if (isSubDevice) {
                        null
                    } else {
                        // The session can only be read after the database has finished
                        // initializing.
                        CoreDatabaseManager.awaitInitialized()
                        PosStaffSession.loadCurrentLoginSession()
                    }
                    val authenticationMode = resolveScreenLockAuthenticationMode(isSubDevice, currentSession)
                    if (authenticationMode == AppScreenLockAuthenticationMode.TAP_TO_UNLOCK) {
                        return@withContext ScreenLockIdentity.TapToUnlock
                    }
                    // Every mode other than tap-to-unlock needs a session; a null one throws here
                    // and ends in UNAVAILABLE.
                    val session = requireNotNull(currentSession)
                    // 缓存的员工列表中找不到当前账号时，重新加载一次。
                    val loginStaffAccount =
                        resolveScreenLockStaffAccount(session, PosStaffSession.getLoginStaffAccounts())
                            ?: resolveScreenLockStaffAccount(
                                session,
                                PosStaffSession.refreshLoginStaffAccounts()
                            )
                    requireNotNull(loginStaffAccount) { "当前登录账号已不在可登录员工列表" }
                    require(loginStaffAccount.shortPassword.isNotBlank()) { "当前登录账号未配置短密码" }
                    ScreenLockIdentity.LoginStaff(loginStaffAccount)
                }
            }.onFailure { error ->
                // 协程取消不按加载失败处理。
                if (error is CancellationException) throw error
            }.onSuccess { identity ->
                when (identity) {
                    ScreenLockIdentity.TapToUnlock -> {
                        uiState = AppScreenLockUiState(
                            authenticationMode = AppScreenLockAuthenticationMode.TAP_TO_UNLOCK
                        )
                    }

                    is ScreenLockIdentity.LoginStaff -> {
                        // The fields are set before uiState switches to SHORT_PASSWORD, so the
                        // guards in verifyShortPassword already pass when the keypad becomes
                        // active.
                        lockedStaffId = identity.account.id
                        expectedShortPasswordHash = identity.account.shortPassword
                        uiState = AppScreenLockUiState(
                            user = identity.account.toLoginUserUiState(),
                            authenticationMode = AppScreenLockAuthenticationMode.SHORT_PASSWORD
                        )
                    }
                }
            }.onFailure { error ->
                CoreLogger.e(TAG, "load current account for screen lock failed", error)
                // In UNAVAILABLE mode no callback acts: the password callbacks require
                // SHORT_PASSWORD and unlocking requires TAP_TO_UNLOCK.
                uiState = AppScreenLockUiState(
                    authenticationMode = AppScreenLockAuthenticationMode.UNAVAILABLE
                )
            }
        }
    }

    /**
     * Each digit resets the verify state to Idle, which clears old feedback. For example, "12345"
     * plus "6" becomes "123456" and starts verification; later presses are ignored by the length
     * check.
     */
    private fun appendDigit(digit: String) {
        if (!canVerifyShortPassword()) return
        if (uiState.password.length >= SHORT_PASSWORD_LENGTH) return
        val password = uiState.password + digit
        uiState = uiState.copy(password = password, verifyState = PasswordVerifyState.Idle)
        if (password.length == SHORT_PASSWORD_LENGTH) {
            verifyShortPassword(password)
        }
    }

    /**
     * Does nothing on an empty password or outside short-password entry.
     */
    private fun deleteDigit() {
        if (!canVerifyShortPassword()) return
        if (uiState.password.isEmpty()) return
        uiState = uiState.copy(
            password = uiState.password.dropLast(1),
            verifyState = PasswordVerifyState.Idle
        )
    }

    private fun clearPassword() {
        if (!canVerifyShortPassword()) return
        uiState = uiState.copy(password = "", verifyState = PasswordVerifyState.Idle)
    }

    private fun canVerifyShortPassword(): Boolean {
        return uiState.authenticationMode == AppScreenLockAuthenticationMode.SHORT_PASSWORD && !verificationInProgress
    }

    /**
     * Only the tap mode may unlock without a password check.
     */
    private fun unlockWithoutPassword() {
        if (uiState.authenticationMode != AppScreenLockAuthenticationMode.TAP_TO_UNLOCK) return
        AppScreenLockStore.markUnlocked()
        finish()
    }

    private fun verifyShortPassword(password: String) {
        // This guard stops a second coroutine from starting. It also blocks verification until an
        // identity with a short password has loaded.
        if (verificationInProgress || lockedStaffId <= 0L || expectedShortPasswordHash.isBlank()) return
        verificationInProgress = true
        lifecycleScope.launchIsolated {
            val remainingLockMillis = withContext(Dispatchers.IO) {
                LoginAttemptLimiter.remainingLockMillis(
                    context = this@AppScreenLockActivity,
                    staffId = lockedStaffId
                )
            }
            // The account is already locked out: "Locked" shows for 900 ms, then the digits are
            // cleared without recording a failure.
            if (remainingLockMillis > 0L) {
                uiState = uiState.copy(verifyState = PasswordVerifyState.Locked)
                delay(VERIFY_FEEDBACK_DURATION_MILLIS)
                uiState = uiState.copy(password = "")
                verificationInProgress = false
                return@launchIsolated
            }

            // recordFailure returns a lock duration; a value above zero means this failure started
            // a lockout, so "Locked" shows instead of "Error".
            if (!screenLockShortPasswordMatches(password, expectedShortPasswordHash)) {
                val lockMillis = withContext(Dispatchers.IO) {
                    LoginAttemptLimiter.recordFailure(
                        context = this@AppScreenLockActivity,
                        staffId = lockedStaffId
                    )
                }
                uiState = uiState.copy(
                    verifyState = if (lockMillis > 0L) {
                        PasswordVerifyState.Locked
                    } else {
                        PasswordVerifyState.Error
                    }
                )
                // The entered digits stay visible during the feedback delay and are cleared
                // afterwards, which allows a new attempt.
                delay(VERIFY_FEEDBACK_DURATION_MILLIS)
                uiState = uiState.copy(password = "")
                verificationInProgress = false
                return@launchIsolated
            }

            // A successful attempt is recorded before unlocking.
            withContext(Dispatchers.IO) {
                LoginAttemptLimiter.recordSuccess(
                    context = this@AppScreenLockActivity,
                    staffId = lockedStaffId
                )
            }
            uiState = uiState.copy(verifyState = PasswordVerifyState.Success)
            AppScreenLockStore.markUnlocked()
            finish()
        }
    }

    /**
     * FLAG_SECURE keeps the lock screen out of screenshots and non-secure displays, and the screen
     * stays on. From API 27, setShowWhenLocked shows it over the keyguard. The return skips the
     * deprecated flag used on older versions.
     */
    private fun configureLockWindow() {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            return
        }
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    private companion object {
        /**
         * The password length that triggers verification; 900 ms is how long error or lockout
         * feedback stays before the digits clear.
         */
        const val SHORT_PASSWORD_LENGTH = 6
        const val VERIFY_FEEDBACK_DURATION_MILLIS = 900L
        const val TAG = "AppScreenLock"
    }
}
