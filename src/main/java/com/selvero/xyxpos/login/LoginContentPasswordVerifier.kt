/*
 * Verifies a six-character short password for the selected staff account and then drives the login
 * through to the next screen. invoke reads the dialog, text and selection state, checks for an
 * active lock off the main thread, and compares the typed password with the stored one. On a match
 * it records the success, creates a pending login, looks up online conflicts, and only then
 * activates the login and hands off to LoginActivity. Every outcome is written back into the
 * shared MutableState holders (verify state, password text, pending login, conflict state, dialog
 * visibility), which is how the UI that owns them learns the result.
 */
package com.selvero.xyxpos.login

import android.content.Context
import android.os.SystemClock

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.util.StringUtils
import com.hjq.toast.Toaster

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * All state is held by the caller and passed in, so this class keeps nothing of its own between
 * calls.
 */
internal class LoginContentPasswordVerifier(
    private val context: Context,
    private val showPasswordDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val passwordText: androidx.compose.runtime.MutableState<String>,
    private val staffAccounts: androidx.compose.runtime.MutableState<List<PosStaffAccount>>,
    private val selectedUserIndex: androidx.compose.runtime.MutableIntState,
    private val passwordVerifyState: MutableState<PasswordVerifyState>,
    private val pendingStaffLogin: MutableState<PendingStaffLogin?>,
    private val staffLoginConflictState: androidx.compose.runtime.MutableState<StaffLoginConflictUiState?>,
    private val activity: LoginActivity
) {
    suspend operator fun invoke() {
        // The guards below return silently without recording a failed attempt, so an incomplete
        // entry never counts toward a lock.
        if (!showPasswordDialog.value) return
        // Only exactly six characters proceed; for example, five typed characters return here
        // unchanged.
        if (passwordText.value.length != 6) return
        // getOrNull makes an out-of-range selection, such as -1 or the list size, end the call
        // instead of throwing.
        val staff = staffAccounts.value.getOrNull(selectedUserIndex.intValue) ?: return
        val verifyStartMs = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            tag = "LoginTrace",
            message = "short_password_verify start staffId=${staff.id}"
        )

        // A positive remainder means the account is still locked, so the password is not checked
        // at all.
        val remainingLockMs = withContext(Dispatchers.IO) {
            remainingLoginLockMillis(context, staff)
        }
        if (remainingLockMs > 0L) {
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "short_password_verify finish staffId=${staff.id} result=locked cost=${SystemClock.elapsedRealtime() - verifyStartMs}ms"
            )
            Toaster.show(context.getString(R.string.login_too_many_attempts_try_again_later))
            passwordVerifyState.value = PasswordVerifyState.Locked
            // The pause lets the Locked state be shown before the text is cleared.
            delay(900L)
            passwordText.value = ""
            return
        }

        // The result of StringUtils.getMD5Result on the typed text is compared with shortPassword,
        // ignoring case.
        val ok = StringUtils.getMD5Result(passwordText.value)
            .equals(staff.shortPassword, ignoreCase = true)
        if (ok) {
            withContext(Dispatchers.IO) {
                LoginAttemptLimiter.recordSuccess(context, staff.id)
            }
            passwordVerifyState.value = PasswordVerifyState.Success
            // The conflict state is reset so that a conflict left over from an earlier attempt is
            // not shown for this one.
            val pendingLogin = StaffLoginCoordinator.createPendingLogin(context, staff)
            pendingStaffLogin.value = pendingLogin
            staffLoginConflictState.value = null

            // 1. 先查询线上冲突
            val conflictLookupStartMs = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "staff_registry_lookup start staffId=${staff.id}"
            )
            // onSuccess and onFailure are inline, so each return inside them leaves invoke itself.
            runCatching {
                StaffLoginCoordinator.findOnlineConflicts(pendingLogin)
            }.onSuccess { conflicts ->
                val nextConflictState = conflicts
                    .takeIf { it.isNotEmpty() }
                    ?.let { devices ->
                        StaffLoginConflictUiState(
                            requestId = pendingLogin.requestId,
                            staffId = staff.id,
                            devices = devices
                        )
                    }
                staffLoginConflictState.value = nextConflictState
                CoreLogger.perf(
                    tag = "LoginTrace",
                    message = "staff_registry_lookup finish staffId=${staff.id} conflicts=${conflicts.size} cost=${SystemClock.elapsedRealtime() - conflictLookupStartMs}ms"
                )
                // On a conflict the password dialog closes but pendingStaffLogin stays set, so the
                // conflict UI can still act on this request.
                if (nextConflictState?.devices?.isNotEmpty() == true) {
                    CoreLogger.perf(
                        tag = "LoginTrace",
                        message = "short_password_verify finish staffId=${staff.id} result=conflict total=${SystemClock.elapsedRealtime() - verifyStartMs}ms"
                    )
                    showPasswordDialog.value = false
                    passwordText.value = ""
                    passwordVerifyState.value = PasswordVerifyState.Idle
                    return
                }
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e("LoginTrace", "staff registry lookup failed", throwable)
                // A server-provided failure message is preferred, and the generic login-failed
                // text is used otherwise.
                val requestFailureText = requestFailureTextOrNull(throwable)
                Toaster.show(
                    requestFailureText?.resolve(context)
                        ?: context.getString(R.string.login_login_failed_try_again)
                )
                passwordText.value = ""
                passwordVerifyState.value = PasswordVerifyState.Idle
                // The dialog stays open with cleared text, so the user can retry without
                // reselecting the staff member.
                pendingStaffLogin.value = null
                return
            }

            // 2. 激活登录并分发
            val activateStartMs = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                tag = "LoginTrace",
                message = "staff_login_activate start staffId=${staff.id}"
            )
            runCatching {
                // An empty conflict list is passed because the lookup above found none. The launch
                // is inside the same runCatching, so a failure in either step goes to onFailure.
                val activatedAccount = StaffLoginCoordinator.activateLogin(
                    pendingLogin = pendingLogin,
                    conflictDevices = emptyList()
                )
                activity.launchWithSelectedStaff(staff, activatedAccount)
            }.onSuccess {
                CoreLogger.perf(
                    tag = "LoginTrace",
                    message = "staff_login_activate finish staffId=${staff.id} result=success cost=${SystemClock.elapsedRealtime() - activateStartMs}ms total=${SystemClock.elapsedRealtime() - verifyStartMs}ms"
                )
                // The activity is finished first; the state resets that follow clear the dialog in
                // case it is still visible.
                activity.finish()
                pendingStaffLogin.value = null
                staffLoginConflictState.value = null
                showPasswordDialog.value = false
                passwordText.value = ""
                passwordVerifyState.value = PasswordVerifyState.Idle
            }.onFailure { throwable ->
                if (throwable is CancellationException) throw throwable
                CoreLogger.e(
                    tag = "LoginTrace",
                    message = "员工登录激活或目标页分发失败 staffId=${staff.id} requestId=${pendingLogin.requestId} sn=${pendingLogin.requesterSn}",
                    throwable = throwable
                )
                CoreLogger.perf(
                    tag = "LoginTrace",
                    message = "staff_login_activate finish staffId=${staff.id} result=error exception=${throwable::class.java.simpleName} cost=${SystemClock.elapsedRealtime() - activateStartMs}ms total=${SystemClock.elapsedRealtime() - verifyStartMs}ms"
                )
                val fallbackRequestFailureText = requestFailureTextOrNull(throwable)
                Toaster.show(
                    fallbackRequestFailureText?.resolve(context)
                        ?: context.getString(R.string.login_login_failed_try_again)
                )
                // Unlike a lookup failure, an activation failure also closes the dialog.
                pendingStaffLogin.value = null
                staffLoginConflictState.value = null
                showPasswordDialog.value = false
                passwordText.value = ""
                passwordVerifyState.value = PasswordVerifyState.Idle
            }
            return
        }
        // A positive return means this failure started a lock; the toast is shown only at that
        // moment, not on each later mismatch.
        val becameLocked = withContext(Dispatchers.IO) {
            recordLoginFailureLockMillis(context, staff) > 0L
        }
        if (becameLocked) {
            Toaster.show(context.getString(R.string.login_too_many_attempts_try_again_later))
        }
        CoreLogger.perf(
            tag = "LoginTrace",
            message = "short_password_verify finish staffId=${staff.id} result=password_mismatch locked=$becameLocked cost=${SystemClock.elapsedRealtime() - verifyStartMs}ms"
        )
        // Error marks a plain mismatch, while Locked marks the attempt that triggered the lock.
        passwordVerifyState.value = if (becameLocked) PasswordVerifyState.Locked else PasswordVerifyState.Error
        // The same 900 ms pause as the locked path keeps the result visible before the text resets
        // for the next try.
        delay(900L)
        passwordText.value = ""
    }
}
