package com.selvero.xyxpos.login

import android.content.Context
import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.device.CoreDeviceSettingsEntry
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.login.bean.LoginRuntimeUiState
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import kotlinx.coroutines.CoroutineScope

// Body of the login screen's main layout: the header, time block, the sized user area
// and the footer, the settings button, and the password, conflict and forced-logout dialogs.
// LoginHeader, TimeBlock, FooterBar, SettingsFloatingButton, LoginUserArea and
// handleConflictModeChoice are declared elsewhere in this class.
class LoginActivity : BaseActivity() {

    @Composable
    private fun LoginContentBody(
        localStaffUsers: List<LoginUserUiState>,
        scope: CoroutineScope,
        activity: LoginActivity,
        context: Context,
        headerTitle: String,
        headerSubtitle: String,
        timeText: String,
        dateText: String,
        runtime: LoginRuntimeUiState,
        showLogo: MutableState<Boolean>,
        showLogoLottieAnimation: State<Boolean>,
        loginAction: Function3<Any?, Any?, Any?, Unit>,
        passwordVisible: MutableState<Boolean>,
        selectedUserIndex: MutableIntState,
        pendingLogin: MutableState<PendingStaffLogin?>,
        conflictState: MutableState<StaffLoginConflictUiState?>,
        allStaffUsers: MutableState<List<LoginUserUiState>>,
        passwordInput: MutableState<String>,
        passwordVerifyState: MutableState<PasswordVerifyState>,
        endVisible: MutableState<Boolean>,
        showConflictDialog: MutableState<Boolean>,
        loginInProgress: MutableState<Boolean>,
        passwordDialogDismissRequest: MutableState<Boolean>,
        forcedLogoutNotice: MutableState<StaffForcedLogoutNotice?>
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            val metrics = LocalComposeWindowMetrics.current
            // The time block scales with window height, clamped to 0.525–0.78, so very short or
            // tall windows don't over- or under-size it.
            val timeScale = metrics.shortHeightScale(minScale = 0.525f, maxScale = 0.78f)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = sdp(48),
                        vertical = sdp(22),
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                activity.LoginHeader(
                    showLogo.value,
                    headerTitle,
                    headerSubtitle,
                    showLogoLottieAnimation.value,
                )
                activity.TimeBlock(
                    timeText,
                    dateText,
                    timeScale,
                )
                // The gap shrinks with the time block. For example, a scale of 0.6 gives 60 × 0.6
                // = 36 sdp.
                Spacer(modifier = Modifier.height(sdp(60) * timeScale))

                // weight(1f) gives the user area whatever height remains after the header, time
                // block, spacers and footer, which keeps the footer at the bottom.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    LoginUserArea(
                        metrics,
                        loginAction,
                        localStaffUsers,
                        context,
                        scope,
                        activity,
                        passwordVisible,
                        selectedUserIndex,
                        pendingLogin,
                        conflictState,
                        allStaffUsers,
                        passwordInput,
                        passwordVerifyState,
                        endVisible,
                        showConflictDialog,
                        loginInProgress,
                    )
                }

                val mOldPlaceHolderHeight2 =
                    metrics.proportionalHeight(0.04f, sdpAtLeast(24, 20f))
                Spacer(Modifier.height(mOldPlaceHolderHeight2))
                // Start-aligned, overriding the column's centered alignment, so the footer hugs
                // the left edge.
                activity.FooterBar(
                    version = runtime.buildInfoText,
                    deviceTypeText = runtime.footerDeviceType,
                    ipText = runtime.footerIp,
                    modifier = Modifier.align(Alignment.Start),
                )

            }

            //设置
            Column(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = sdp(12),
                        bottom = sdp(12)
                    ),
                verticalArrangement = Arrangement.spacedBy(sdp(14)),
                horizontalAlignment = Alignment.End
            ) {
                // Keyed on context, so the click handler is rebuilt only when the context changes.
                // Self-service mode is read on each click, so the route follows the current
                // setting.
                val onSettingsClick = remember(context) {
                    {
                        // This flag asks the settings screen to return to this caller instead of
                        // going elsewhere.
                        val extras = Bundle().apply {
                            putBoolean(
                                "com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER",
                                true
                            )
                        }
                        JumpCenter.jump(
                            context,
                            RouterConfig.settingsHomeActivityUri(CoreDeviceSettingsEntry.isSelfService()),
                            extras
                        )
                    }
                }
                activity.SettingsFloatingButton(onClick = onSettingsClick)
            }

            val targetPasswordUser =
                localStaffUsers.getOrNull(selectedUserIndex.intValue)
            // The password dialog opens for a password request or a conflict re-prompt, but only
            // when selectedUserIndex points into localStaffUsers. An index of -1 or one past the
            // end gives null, so no dialog is shown.
            if ((passwordDialogDismissRequest.value || showConflictDialog.value) && targetPasswordUser != null) {
                val password = passwordInput.value
                val verifyState0 = passwordVerifyState.value
                // The keypad lambdas are remembered without keys because they only touch
                // MutableState holders and read .value when called. One instance stays correct
                // across recompositions.
                LoginPasswordDialog(
                    user = targetPasswordUser,
                    password = password,
                    verifyState = verifyState0,
                    onNumberClick = remember {
                        { number: String ->
                            if (passwordInput.value.length < 6) {
                                // Input is capped at 6 digits, and extra presses are ignored.
                                // Every accepted edit resets the verify state to Idle, so an
                                // earlier error clears as soon as the user types.
                                passwordInput.value += number
                                passwordVerifyState.value = PasswordVerifyState.Idle
                            }
                        }
                    },
                    onBackspaceClick = remember {
                        {
                            // Backspace on empty input changes nothing, not even the verify state.
                            if (passwordInput.value.isNotEmpty()) {
                                passwordInput.value = passwordInput.value.dropLast(1)
                                passwordVerifyState.value = PasswordVerifyState.Idle
                            }
                        }
                    },
                    onClearClick = remember {
                        {
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    onDismissRequest = remember {
                        {
                            // Dismissing drops the conflict re-prompt, the pending login and any
                            // conflict, and clears the typed password so the next open starts
                            // empty.
                            showConflictDialog.value = false
                            pendingLogin.value = null
                            conflictState.value = null
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    passwordDialogMode = showConflictDialog.value,
                    keypadPrompt = stringResource(R.string.login_please_enter_the_short_login_password),
                )
            }

            val conflictPendingLogin = pendingLogin.value
            val conflictStateValue = conflictState.value
            // The conflict dialog needs a pending login, a conflict state and at least one device.
            // An empty device list shows nothing.
            if (conflictPendingLogin != null && conflictStateValue != null && conflictStateValue.devices.isNotEmpty()) {
                StaffLoginConflictDialog(
                    pending = conflictPendingLogin,
                    state = conflictStateValue,
                    onCancel = remember {
                        {
                            // Clearing pendingLogin and conflictState is what hides the conflict
                            // dialog on the next composition.
                            pendingLogin.value = null
                            conflictState.value = null
                            passwordInput.value = ""
                            passwordVerifyState.value = PasswordVerifyState.Idle
                        }
                    },
                    onModeSelected = remember(
                        scope,
                        activity,
                        context
                    ) {
                        { user, mode ->
                            handleConflictModeChoice(
                                user = user,
                                mode = mode,
                                scope = scope,
                                activity = activity,
                                pendingLoginState = pendingLogin,
                                conflictItemsState = conflictState,
                                passwordInputState = passwordInput,
                                passwordVerifyState = passwordVerifyState,
                                blockMessage = context.getString(
                                    com.selvero.xyxpos.login.R.string.login_default_account_blocked_message
                                ),
                            )
                        }
                    },
                )
            }

            // The notice stays on screen until confirmed. Its user is looked up in allStaffUsers,
            // not the local list.
            val staffForcedLogoutNotice = forcedLogoutNotice.value
            if (staffForcedLogoutNotice != null) {
                val forcedLogoutUser =
                    resolveForcedLogoutUser(
                        notice = staffForcedLogoutNotice,
                        users = allStaffUsers.value,
                    )
                StaffForcedLogoutDialog(
                    notice = staffForcedLogoutNotice,
                    targetUser = forcedLogoutUser,
                    onConfirm = remember {
                        {
                            forcedLogoutNotice.value = null
                        }
                    },
                )
            }
        }
    }
}
