/*
 * Handles a manual retry of the login staff list. It first requests the latest employees, then
 * refreshes the staff accounts together with the selection, password-dialog and pending-login
 * state, tagging both calls with the reason manual_retry. The caller sets the loading flag, and
 * this function clears it.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.data.staff.PosStaffAccount

internal suspend fun retryLoginStaffAccounts(
    activity: LoginActivity,
    staffRefreshInFlight: MutableState<Boolean>,
    staffAccounts: MutableState<List<PosStaffAccount>>,
    selectedUserIndex: MutableIntState,
    showPasswordDialog: MutableState<Boolean>,
    passwordText: MutableState<String>,
    passwordVerifyState: MutableState<PasswordVerifyState>,
    pendingStaffLogin: MutableState<PendingStaffLogin?>,
    staffLoginConflictState: MutableState<StaffLoginConflictUiState?>,
    staffAccountsLoading: MutableState<Boolean>,
) {
    // Both calls are awaited in order, so the refresh starts only after the employee request
    // returns.
    try {
        activity.requestLatestLoginEmployees("manual_retry")
        activity.refreshLoginStaffAccounts(
            refreshInFlight = staffRefreshInFlight,
            staffAccounts = staffAccounts,
            selectedUserIndex = selectedUserIndex,
            showPasswordDialog = showPasswordDialog,
            passwordText = passwordText,
            passwordVerifyState = passwordVerifyState,
            pendingStaffLogin = pendingStaffLogin,
            staffLoginConflictState = staffLoginConflictState,
            reason = "manual_retry",
        )
    } finally {
        // Runs even when either call throws or the coroutine is cancelled, so the loading
        // indicator cannot stay on. The exception still propagates to the caller.
        staffAccountsLoading.value = false
    }
}
