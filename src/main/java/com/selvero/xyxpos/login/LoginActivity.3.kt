package com.selvero.xyxpos.login

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffForcedLogoutNotice
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

// 登录页面
class LoginActivity : BaseActivity() {

    /**
     * These helpers take every state holder as a parameter, so they keep no state of their own
     * between calls.
     */
    companion object {
        private fun stateText(state: MutableState<String>): String = state.value

        private fun stateIndex(state: androidx.compose.runtime.MutableIntState): Int = state.intValue

        private fun stateStaffAccounts(
            state: MutableState<List<PosStaffAccount>>
        ): List<PosStaffAccount> = state.value

        private fun stateVisible(state: MutableState<Boolean>): Boolean = state.value
        private fun setVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private fun stateEnabled(state: MutableState<Boolean>): Boolean = state.value
        private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private fun stateOpen(state: MutableState<Boolean>): Boolean = state.value
        private fun setOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private fun stateTimestamp(state: MutableState<Long>): Long = state.value
        private fun setTimestamp(state: MutableState<Long>, value: Long) { state.value = value }

        private fun stateMessage(state: MutableState<String>): String = state.value

        private fun statePasswordVerify(
            state: MutableState<PasswordVerifyState>
        ): PasswordVerifyState = state.value

        private fun statePendingLogin(
            state: MutableState<PendingStaffLogin?>
        ): PendingStaffLogin? = state.value

        private fun stateLoginConflict(
            state: MutableState<StaffLoginConflictUiState?>
        ): StaffLoginConflictUiState? = state.value

        private fun stateForcedLogout(
            state: MutableState<StaffForcedLogoutNotice?>
        ): StaffForcedLogoutNotice? = state.value

        private fun stateInFlight(state: MutableState<Boolean>): Boolean = state.value
        private fun setInFlight(state: MutableState<Boolean>, value: Boolean) { state.value = value }

        private suspend fun refreshLoginStaffAccounts(
            activity: LoginActivity,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            nameOpenState: MutableState<Boolean>,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            source: String,
            networkRefresh: Boolean = true
        ) {
            // A refresh that starts while another is running is dropped, not queued, so triggers
            // that come in a burst collapse into the one already in progress. Only the "skip"
            // trace records the dropped request.
            if (stateInFlight(refreshInFlightState)) {
                CoreLogger.perf("RefreshTrace", "login_staff_refresh skip source=$source reason=in_flight")
                return
            }
            setInFlight(refreshInFlightState, true)
            // elapsedRealtime is monotonic, so the logged cost is not skewed if the wall clock
            // changes mid-refresh.
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "login_staff_refresh start source=$source current=${stateStaffAccounts(staffAccountsState).size}"
            )
            try {
                // 取消异常继续向上抛出，其余异常转为失败结果
                val result = try {
                    Result.success(
                        if (networkRefresh) {
                            PosStaffSession.refreshLoginStaffAccounts()
                        } else {
                            PosStaffSession.ensureLoginStaffAccountsReady()
                        }
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                result.onSuccess { accounts ->
                    val oldSelected = stateStaffAccounts(staffAccountsState).getOrNull(stateIndex(selectedIndexState))
                    setStaffAccounts(staffAccountsState, accounts)
                    // indexOfFirst returns -1 when the old account is absent or nothing was
                    // selected, and coerceAtLeast(0) then falls back to the first entry. For
                    // example, if the selected id now sits at position 2 the index becomes 2, and
                    // if it is gone the index becomes 0. With an empty list the index is still 0,
                    // so readers must use getOrNull.
                    val nextIndex = accounts.indexOfFirst { oldSelected != null && it.id == oldSelected.id }.coerceAtLeast(0)
                    setStaffIndex(selectedIndexState, nextIndex)
                    // The pending login input is wiped only when the previous selection is missing
                    // from the new list (compared by equality, not by id) and the session reports
                    // its staff cache as ready. A list that is still loading therefore never
                    // clears what the user typed.
                    if (oldSelected != null && !accounts.contains(oldSelected) && PosStaffSession.isLoginStaffAccountsCacheReady()) {
                        // Closes the name picker because the entry it was showing no longer
                        // exists.
                        setEnabled(nameOpenState, false)
                        setPasswordText(passwordTextState, "")
                        setPasswordVerify(passwordVerifyState, PasswordVerifyState.Idle)
                        setPendingLogin(pendingLoginState, null)
                        setLoginConflict(conflictState, null)
                    }
                    CoreLogger.perf(
                        "RefreshTrace",
                        "login_staff_refresh finish source=$source result=success count=${accounts.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                }.onFailure {
                    CoreLogger.e("LoginActivity", "刷新登录员工失败", it)
                    CoreLogger.perf(
                        "RefreshTrace",
                        "login_staff_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                }
            } finally {
                // The flag is cleared in finally so that a failure or a cancellation still
                // releases it. Without this, every later refresh would hit the in-flight skip and
                // never run.
                setInFlight(refreshInFlightState, false)
            }
        }

        private suspend fun requestLatestLoginEmployees(
            activity: LoginActivity,
            source: String
        ) {
            // Only a return from the background or a manual retry also asks the role permission
            // repository to refresh. Other sources request employee data alone.
            if (source == "return" || source == "manual_retry") {
                PosRolePermissionRepository.requestRefresh()
            }
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "login_employee_request start source=$source")
            // 取消异常继续向上抛出，其余异常转为失败结果
            val result = try {
                Result.success(OrderSyncBridge.requestLatestEmployeeData())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // A success here means the request was queued. The trace logs how many targets were
            // addressed and how many were delivered, and these two counts can differ.
            result.onSuccess { dispatchResult ->
                CoreLogger.perf(
                    "RefreshTrace",
                    "login_employee_request finish source=$source result=queued targets=${dispatchResult.targetSns.size} delivered=${dispatchResult.successSns.size} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }.onFailure {
                CoreLogger.w("LoginActivity", "登录员工刷新任务提交失败 source=$source error=${it.message.orEmpty()}")
                CoreLogger.perf(
                    "RefreshTrace",
                    "login_employee_request finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }
        }

        private fun handleLifecycleObserverEvent(
            hiddenInBackground: Ref.BooleanRef,
            scope: CoroutineScope,
            activity: LoginActivity,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            nameOpenState: MutableState<Boolean>,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            source: LifecycleOwner,
            event: Lifecycle.Event
        ) {
            when (event) {
                // This refreshes only on an ON_START that follows an ON_STOP. The flag is cleared
                // before launching, so each return from the background starts at most one refresh.
                Lifecycle.Event.ON_START -> if (hiddenInBackground.element) {
                    hiddenInBackground.element = false
                    scope.launchIsolated {
                        refreshLoginStaffAccounts(
                            activity = activity,
                            refreshInFlightState = refreshInFlightState,
                            staffAccountsState = staffAccountsState,
                            selectedIndexState = selectedIndexState,
                            nameOpenState = nameOpenState,
                            passwordTextState = passwordTextState,
                            passwordVerifyState = passwordVerifyState,
                            pendingLoginState = pendingLoginState,
                            conflictState = conflictState,
                            source = "return",
                            networkRefresh = true
                        )
                    }
                }
                Lifecycle.Event.ON_STOP -> hiddenInBackground.element = true
                else -> Unit
            }
        }

        private fun onStaffListChanged(
            scope: CoroutineScope,
            refreshInFlightState: MutableState<Boolean>,
            staffAccountsState: MutableState<List<PosStaffAccount>>,
            activity: LoginActivity,
            nameOpenState: MutableState<Boolean>,
            passwordBindingState: MutableState<Boolean>,
            selectedIndexState: androidx.compose.runtime.MutableIntState,
            passwordTextState: MutableState<String>,
            passwordVerifyState: MutableState<PasswordVerifyState>,
            pendingLoginState: MutableState<PendingStaffLogin?>,
            conflictState: MutableState<StaffLoginConflictUiState?>,
            forcedLogoutState: MutableState<StaffForcedLogoutNotice?>
        ) {
            // The listener path passes networkRefresh = false, so a change notification reuses the
            // session's list instead of triggering another network fetch.
            scope.launchIsolated {
                refreshLoginStaffAccounts(
                    activity = activity,
                    refreshInFlightState = refreshInFlightState,
                    staffAccountsState = staffAccountsState,
                    selectedIndexState = selectedIndexState,
                    nameOpenState = nameOpenState,
                    passwordTextState = passwordTextState,
                    passwordVerifyState = passwordVerifyState,
                    pendingLoginState = pendingLoginState,
                    conflictState = conflictState,
                    source = "listener",
                    networkRefresh = false
                )
            }
        }
    }
}
