package com.selvero.xyxpos.login

import android.os.SystemClock
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.topbar.PosTopBarSharedStateStore

class LoginActivity : BaseActivity() {
    private val loginRouteAttemptLock = Any()
    private var loginRouteAttempt: LoginRouteAttempt? = null

    // Launches the destination page for the selected staff member. A caller that does not own the
    // route attempt waits for the owner of the same session; on failure the activated login is rolled back.
    private suspend fun launchWithSelectedStaff(
        account: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin,
    ) {
        val acquisition = acquireLoginRouteAttempt(activatedLogin.session.sessionId)
        if (!acquisition.ownedByCaller) {
            // A different session holds the route: roll back this caller's own login and fail,
            // leaving the owner's attempt untouched.
            if (acquisition.attempt.sessionId != activatedLogin.session.sessionId) {
                StaffLoginCoordinator.rollbackActivatedLogin(activatedLogin)
                error("其它员工登录路由正在分发")
            }
            // Same session: wait for the owner, and rethrow its failure if it failed.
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
            val launchResult = dispatchLaunchDestination(
                staff = account,
                activatedLogin = activatedLogin,
            )
            check(launchResult) { "登录成功后未找到可用的目标页面" }
            PosTopBarSharedStateStore.updateStaffAvatar(
                avatarText = account.avatarText,
                avatarUrl = account.avatarUrl,
            )
            attempt.completion.complete(Unit)
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "login_launch_destination finish staffId=${account.id} result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
        } catch (throwable: Throwable) {
            // Once completion is set, the destination has launched, so a later exception is only
            // logged and the login is not rolled back.
            if (attempt.completion.isCompleted) {
                CoreLogger.e("LoginTrace", "登录目标页已启动，忽略启动后收尾异常", throwable)
                return
            }
            CoreCacheWarmupCoordinator.cancelPreparedPostLoginWork(activatedLogin.session.sessionId)
            StaffLoginCoordinator.rollbackActivatedLogin(activatedLogin)
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "login_launch_destination finish staffId=${account.id} result=error exception=${throwable::class.java.simpleName} cost=${SystemClock.elapsedRealtime() - startedAt}ms",
            )
            // Fail waiters before releasing the slot so they never see a cleared attempt without
            // an outcome.
            attempt.completion.completeExceptionally(throwable)
            // Clear only if the slot still holds this attempt, so a newer one is kept. A
            // successful attempt stays recorded.
            synchronized(loginRouteAttemptLock) {
                if (loginRouteAttempt === attempt) {
                    loginRouteAttempt = null
                }
            }
            throw throwable
        }
    }

}
