/*
 * Runs a timed return flow for a dining queue. A confirm dialog with a countdown comes first.
 * Confirming opens a six-digit password pad for the staff account tied to the given session id,
 * and a correct entry calls onVerified. The shared deadline drives a countdown effect, and each
 * confirm or key press moves the deadline later, which restarts that effect.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.matchesAuthorizationShortPassword
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.login.LoginPasswordDialog
import com.selvero.xyxpos.login.PasswordVerifyState
import com.selvero.xyxpos.login.toLoginUserUiState
import com.selvero.xyxpos.pos.R
import kotlinx.coroutines.delay
import kotlin.math.min

@Composable
internal fun DiningQueueReturnDialog(
    sessionId: String,
    onDismiss: () -> Unit,
    onVerified: () -> Unit
) {
    var showConfirm by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf(false) }
    // The first window is 15 seconds. Because the effect below is keyed on deadline, every
    // reassignment cancels the running loop and starts a new one.
    var deadline by remember { mutableLongStateOf(SystemClock.elapsedRealtime() + 15_000L) }
    var seconds by remember { mutableIntStateOf(15) }
    // The loop can outlive recompositions, so it calls the latest onDismiss without being
    // restarted when the callback changes.
    val dismiss by rememberUpdatedState(onDismiss)
    // This is null unless the current login matches sessionId. A null account leaves the confirm
    // button without effect and the pad hidden.
    val session = PosStaffSession.peekCurrentLoginSession()?.takeIf { it.sessionId == sessionId }
    val account = PosStaffSession.getLoginStaffAccounts().firstOrNull { it.id == session?.staffId }
    CoreLaunchedEffect(deadline) {
        while (true) {
            val remaining = deadline - SystemClock.elapsedRealtime()
            // The value rounds up to whole seconds. For example, 14_001 ms becomes 15_000 / 1000 =
            // 15, and 0 or negative becomes 0.
            seconds = ((remaining + 999L).coerceAtLeast(0L) / 1000L).toInt()
            if (remaining <= 0L) {
                password = ""
                dismiss()
                break
            }
            // The loop sleeps at most one second so the shown seconds tick. The shorter last sleep
            // wakes at the deadline.
            delay(min(1_000L, remaining))
        }
    }

    // Stores the typed password and, once six digits are entered, checks it against the session's staff account.
    fun edit(value: String) {
        password = value
        passwordError = false
        // Every edit, including backspace and clear, resets the window to 30 seconds.
        deadline = SystemClock.elapsedRealtime() + 30_000L
        if (value.length != 6) return
        val current = PosStaffSession.peekCurrentLoginSession()
        val shortPassword = account?.shortPassword ?: ""
        // The entry is cleared before checking, so a wrong code leaves an empty pad with the error
        // state shown.
        password = ""
        // The session is read again at check time, so a login that changed since composition fails
        // the check.
        if (current != null && current.sessionId == sessionId && account != null &&
            current.staffId == account.id && value.matchesAuthorizationShortPassword(shortPassword)
        ) {
            onVerified()
            return
        }
        passwordError = true
    }

    if (showConfirm && account != null) {
        Box(Modifier.fillMaxSize()) {
            LoginPasswordDialog(account.toLoginUserUiState(),
                password,
                if (passwordError) PasswordVerifyState.Error else PasswordVerifyState.Idle,
                { edit((password + it).take(6)) },
                { edit(password.dropLast(1)) },
                { edit("") },
                {
                    password = ""
                    onDismiss()
                })
            QueueText(
                stringResource(R.string.queue_return_seconds, seconds),
                Modifier.align(Alignment.BottomCenter).padding(
                    bottom = sdp(
                        28
                    )
                ), Color.White, ssp(22)
            )
        }
    } else DiningQueueReturnConfirm(seconds, onDismiss) {
        if (account != null) {
            showConfirm = true
            // Opening the pad gives 30 seconds from now instead of what remained of the first
            // window.
            deadline = SystemClock.elapsedRealtime() + 30_000L
        }
    }
}

/**
 * Shows the countdown seconds as the note. Cancel and confirm go straight to the given callbacks.
 */
@Composable
internal fun DiningQueueReturnConfirm(
    seconds: Int, onDismiss: () -> Unit, onConfirm: () -> Unit
) {
    DiningQueueConfirmDialog(
        title = stringResource(R.string.queue_return),
        subtitle = stringResource(R.string.queue_return_password_hint),
        confirmText = stringResource(R.string.queue_return_confirm),
        cancelText = stringResource(R.string.queue_continue_take),
        note = stringResource(R.string.queue_return_seconds, seconds),
        onDismiss = onDismiss,
        onConfirm = onConfirm
    )
}
