package com.selvero.xyxpos.login

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.login.bean.LoginLaunchDestination
import com.selvero.xyxpos.login.bean.LoginRuntimeUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {
    companion object {
        private const val TAG = "LoginActivity"
    }

    private val loginRouteAttemptLock = Any()
    private var loginRouteAttempt: LoginRouteAttempt? = null

    private suspend fun loadLoginRuntimeUiState(context: Context): LoginRuntimeUiState = coroutineScope {
        LoginRuntimeUiState(
            launchDestination = withContext(Dispatchers.IO) { resolveLaunchDestination() }
        )
    }

    private suspend fun dispatchLaunchDestination(
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin
    ): Boolean {
        // The logged cost includes the IO resolution when the cached value was LOGIN.
        val startedAt = SystemClock.elapsedRealtime()
        val cachedDestination = getRuntimeUiState().launchDestination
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
            // POS and waiter homes both open the menu activity and pass the shift flag
            // positionally as true.
            LoginLaunchDestination.POS_HOME -> {
                CoreCacheWarmupCoordinator.preparePostLoginWork(
                    staff,
                    true,
                    activatedLogin.session.sessionId,
                    { activatedLogin.session }
                )
                openMenuActivity()
            }
            LoginLaunchDestination.WAITER_HOME -> {
                CoreCacheWarmupCoordinator.preparePostLoginWork(
                    staff,
                    true,
                    activatedLogin.session.sessionId,
                    { activatedLogin.session }
                )
                openMenuActivity()
            }
            LoginLaunchDestination.KDS_HOME -> {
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
            // Unlike the other destinations, no post-login work is prepared before this route
            // starts.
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
                // Device assignment is the only route that skips shift creation after login.
                preparePostLoginWork(staff, activatedLogin, createShiftAfterLogin = false)
                openDeviceAssignmentActivity()
            }
            // LOGIN means no destination was resolved. Returning false also skips the resume step
            // below.
            LoginLaunchDestination.LOGIN -> {
                false
            }
        }
        // Resume post-login work only after a route has actually started. Failures while resuming,
        // and even while logging that failure, are swallowed so the method still returns true once
        // the destination is open.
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
        // The lock makes the check-and-create step atomic, so two concurrent callers cannot both
        // become owners.
        return synchronized(loginRouteAttemptLock) {
            // An existing attempt is returned as is, even when the caller's sessionId differs from
            // the one it was created with.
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
     * createShiftAfterLogin defaults to true. Only the device-assignment route passes false.
     */
    private fun preparePostLoginWork(
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin,
        createShiftAfterLogin: Boolean = true
    ) {
        CoreCacheWarmupCoordinator.preparePostLoginWork(
            account = staff,
            sessionId = activatedLogin.session.sessionId,
            onSessionReady = { activatedLogin.session },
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
     * The completion deferred starts uncompleted when the owning caller creates the attempt.
     */
    private data class LoginRouteAttempt(
        val sessionId: String,
        val completion: CompletableDeferred<Unit>
    )

    private data class LoginRouteAttemptAcquisition(
        val attempt: LoginRouteAttempt,
        val ownedByCaller: Boolean
    )
}
