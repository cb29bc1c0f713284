/*
 * Runs when the login page is shown again. After the activity's first frame it reloads the local
 * staff accounts into the shared Compose states, then starts a silent request for the latest login
 * employees.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.staff.PosStaffAccount

/**
 * 作用：页面重新显示后刷新本地员工，并静默拉取最新登录员工。
 * 输入：登录 Activity、员工刷新状态、员工列表、选中员工索引和登录弹窗相关状态。
 * 输出：无直接返回值，刷新员工账号状态。
 * 主要逻辑：等待页面首帧后先刷新一次本地员工数据，随后静默拉取最新登录员工。
 */
internal suspend fun startLoginStaffObserver(
    activity: LoginActivity,
    staffRefreshInFlight: MutableState<Boolean>,
    staffAccounts: MutableState<List<PosStaffAccount>>,
    selectedUserIndex: MutableIntState,
    showPasswordDialog: MutableState<Boolean>,
    passwordText: MutableState<String>,
    passwordVerifyState: MutableState<PasswordVerifyState>,
    pendingStaffLogin: MutableState<PendingStaffLogin?>,
    staffLoginConflictState: MutableState<StaffLoginConflictUiState?>
) {
    // Suspends until the first frame is drawn, so neither refresh starts before the page is
    // visible.
    activity.awaitActivityFirstFrame()
    // The local refresh finishes before the remote request starts, and the reason value marks this
    // as the return path.
    activity.refreshLoginStaffAccounts(
        staffRefreshInFlight,
        staffAccounts,
        selectedUserIndex,
        showPasswordDialog,
        passwordText,
        passwordVerifyState,
        pendingStaffLogin,
        staffLoginConflictState,
        reason = "return_local"
    )
    // The remote fetch comes only after the local list is in place.
    activity.requestLatestLoginEmployees(
        scene = "return"
    )
}
