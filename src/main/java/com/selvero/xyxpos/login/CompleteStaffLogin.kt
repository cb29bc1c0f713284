/*
 * Opens the post-login destination for the chosen staff account and then resets the shared Compose
 * login state: the pending login, the conflict dialog, the typed password and the verify status.
 * On success the login activity is finished. On failure the error is logged and shown as a toast.
 */
package com.selvero.xyxpos.login

import android.content.Context

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

internal suspend fun completeStaffLogin(
    account: PosStaffAccount,
    login: ActivatedStaffLogin,
    activity: LoginActivity,
    pendingStaffLogin: MutableState<PendingStaffLogin?>,
    staffLoginConflictState: MutableState<StaffLoginConflictUiState?>,
    passwordText: MutableState<String>,
    passwordVerifyState: MutableState<PasswordVerifyState>,
    context: Context,
) {
    // runCatching also catches coroutine cancellation, so the failure branch rethrows
    // CancellationException to let cancellation propagate instead of showing a toast.
    runCatching {
        activity.launchWithSelectedStaff(account = account, activatedLogin = login)
    }.onSuccess {
        activity.finish()
        pendingStaffLogin.value = null
        staffLoginConflictState.value = null
        passwordText.value = ""
        passwordVerifyState.value = PasswordVerifyState.Idle
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        CoreLogger.e("LoginTrace", "登录目标页打开失败", throwable)
        // Prefers a request-failure message derived from the throwable and falls back to the
        // generic try-again string when none is produced.
        val errorText = requestFailureTextOrNull(throwable)?.resolve(context)
            ?: context.getString(R.string.login_login_failed_try_again)
        Toaster.show(errorText)
        pendingStaffLogin.value = null
        staffLoginConflictState.value = null
        passwordText.value = ""
        passwordVerifyState.value = PasswordVerifyState.Idle
    }
}
