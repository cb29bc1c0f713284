package com.selvero.xyxpos.login

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.base.ActivityBackgroundSpec
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.ComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.hjq.toast.Toaster
import kotlinx.coroutines.CoroutineScope

/**
 * 登录页面。
 */
class LoginActivity : BaseActivity() {

    override val activityBackgroundSpec: ActivityBackgroundSpec =
        LoginActivityBackgroundSpec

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
        staffList: List<PosStaffAccount>,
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
        val topImageHeight = metrics.proportionalHeight(0.5515873f, sdp(556))
        val panelSize = minOf(topImageHeight, maxHeight)

        if (platformWidgetSlot != null) {
            // 扩展点：允许外部注入自定义内容替代员工选择面板。
            platformWidgetSlot(
                Modifier.height(panelSize)
            )
        } else {
            // The two callbacks below are remembered with only context, or scope and activity, as
            // keys. The state holders they capture are not keys, so a recomposition with other
            // holders keeps the ones captured first.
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
        // Both the in-progress flag and the blocked flag are checked here, so a tap during either
        // state is dropped before any coroutine is launched.
        if (isLoggingIn.value || loginBlocked.value) return
        // The flag is set synchronously, before the launch, so a second tap that arrives before
        // the coroutine starts running is already rejected by the check above.
        isLoggingIn.value = true
        scope.launchIsolated {
            runStaffTappedFlow(
                activity = activity,
                loginBlocked = loginBlocked,
                staffAccountsState = staffAccountsState,
                selectedIndex = selectedIndex,
                showPasswordDialog = showPasswordDialog,
                digitInput = digitInput,
                passwordVerifyState = passwordVerifyState,
                pendingStaffLogin = pendingStaffLogin,
                conflictUiState = conflictUiState,
                isLoggingIn = isLoggingIn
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
        // The index is recorded before the lookup, so it changes even when the lookup or the
        // password check below returns early.
        selectedIndex.intValue = index

        // Leftover pending-login and conflict state is cleared before any validation, so nothing
        // from the previously selected staff survives an early return.
        pendingStaffLogin.value = null
        conflictUiState.value = null
        // An index outside the current staff list returns silently, with no toast and no dialog.
        val staff =
            staffAccountsState.value.getOrNull(index) ?: return
        // A password that is empty or only whitespace counts as unset. The dialog is not opened in
        // that case.
        if (staff.shortPassword.isBlank()) {
            Toaster.show(context.getString(R.string.login_no_password_has_been_set_please_contact_the_administrator))
            return
        }
        // The input and verify state are reset before the dialog is shown, so it never opens with
        // the digits or result of an earlier attempt.
        digitInput.value = ""
        passwordVerifyState.value = PasswordVerifyState.Idle
        // Elapsed realtime is monotonic, so the recorded open time is not affected by changes to
        // the wall clock.
        passwordDialogOpenedAtElapsedRealtime.value = SystemClock.elapsedRealtime()
        CoreLogger.perf("LoginTrace", "short_password_dialog request staffId=${staff.id}")
        // The dialog is shown last, once its input, verify state and open time are all in place.
        showPasswordDialog.value = true
    }

    /**
     * 员工激活完成后，在协程中继续完成登录流程。
     */
    private fun onStaffLoginActivated(
        scope: CoroutineScope,
        activity: LoginActivity,
        isLoggingIn: MutableState<Boolean>,
        pendingStaffLogin: MutableState<PendingStaffLogin?>,
        conflictUiState: MutableState<StaffLoginConflictUiState?>,
        showPasswordDialog: MutableState<Boolean>,
        context: Context,
        staff: PosStaffAccount,
        activatedLogin: ActivatedStaffLogin
    ) {
        scope.launchIsolated {
            completeStaffLogin(
                staff = staff,
                activatedLogin = activatedLogin,
                activity = activity,
                isLoggingIn = isLoggingIn,
                pendingStaffLogin = pendingStaffLogin,
                conflictUiState = conflictUiState,
                showPasswordDialog = showPasswordDialog,
                context = context
            )
        }
    }
}
