/*
 * Runs a staff authorization flow for one permission code and reports the approving staff id, or
 * null for device-settings recovery, through onAuthorized. It first tries to authorize without any
 * input, either by the device-settings recovery rule or by the logged-in operator's own
 * permission. Failing that, it shows an approver list and then a six-digit short-password pad. The
 * shop token and session id captured on first composition are checked by sessionMatches before any
 * completion, and a mismatch dismisses the dialog. Two effects feed completeAuthorization, the
 * single place that sets completed and calls onAuthorized: one reacts to permission, shop or
 * session changes, the other to password entry.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.permission.PosPermissionDecision
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.permission.canRecoverDeviceSettingsWithoutApprover
import com.selvero.xyxpos.core.data.permission.canSkipDeviceSettingsPasswordForLoggedInEmployee
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffLoginSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect

@Composable
fun CoreStaffAuthorizationDialog(
    permissionCode: String,
    onDismiss: () -> Unit,
    onAuthorized: (Long?) -> Unit,
    deviceManagement: Boolean = false,
    staffTerminal: Boolean = true,
    allowBeforeLogin: Boolean = false,
    requirePassword: Boolean = false,
) {
    // Captured once, so a later shop rebinding makes sessionMatches fail and the dialog dismisses
    // instead of authorizing against a different shop.
    val dismissToken = remember { ShopDataScope.captureTokenOrNull() }
    // Also pinned at first composition; null when currentOperatorSession yields no usable session,
    // for example when staffTerminal is false.
    val dismissSessionId = remember {
        currentOperatorSession(
            staffTerminal = staffTerminal,
            deviceManagement = deviceManagement,
            allowBeforeLogin = allowBeforeLogin
        )?.sessionId
    }
    // allowBeforeLogin without deviceManagement never qualifies. Device management qualifies only
    // on a staff terminal when canSkipDeviceSettingsPasswordForLoggedInEmployee accepts the code,
    // and requirePassword always disables this path.
    val canUseOperatorOnly = !requirePassword &&
            (!deviceManagement && !allowBeforeLogin || deviceManagement && staffTerminal && canSkipDeviceSettingsPasswordForLoggedInEmployee(permissionCode))
    // The effects outlive recompositions, so these keep them calling the latest callbacks.
    val currentOnAuthorized by rememberUpdatedState(onAuthorized)
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // These collected states key the first effect, so a permission revision, shop rebinding or
    // login change re-runs the auto-authorization checks.
    val rolePermissionSnapshot by PosRolePermissionRepository.snapshots.collectAsStateWithLifecycle()
    val shopGeneration by ShopDataScope.bindingGenerationState.collectAsStateWithLifecycle()
    val dialogLoginSession by PosStaffSession.loginSessionState.collectAsStateWithLifecycle()
    // Computed once. For device management or requirePassword, the id from
    // deviceAuthorizationPasswordTarget preselects an approver; the password pad opens only if
    // that id is also in approvers, otherwise the list shows.
    var selectedApproverId by remember {
        val operatorSession = currentOperatorSession(
            staffTerminal = staffTerminal,
            deviceManagement = deviceManagement,
            allowBeforeLogin = allowBeforeLogin
        )
        val operatorId = operatorSession?.staffId
        mutableStateOf(
            if (deviceManagement || requirePassword) {
                val loginSessionEstablished = PosStaffSession.isLoginEstablishedInCurrentProcess()
                val allowedOperator = operatorId != null &&
                        PosRolePermissionRepository.decision(operatorId, permissionCode) == PosPermissionDecision.ALLOWED
                deviceAuthorizationPasswordTarget(
                    staffTerminal = staffTerminal,
                    loginEstablished = loginSessionEstablished,
                    staffId = operatorId,
                    permitted = allowedOperator
                )
            } else {
                null
            }
        )
    }
    var keyword by remember { mutableStateOf("") }
    // Decides what backing out of the password pad does: return to the list when true, dismiss the
    // whole dialog when false.
    var selectedFromList by remember { mutableStateOf(false) }
    var shortPassword by remember { mutableStateOf("") }
    var completed by remember { mutableStateOf(false) }
    var errorMessageRes by remember { mutableStateOf<Int?>(null) }

    // Read on every recomposition, while approvers below is rebuilt only when the snapshot
    // revision or permission code changes.
    val managementSnapshot = PosRolePermissionRepository.peek()
    val approvers = remember(rolePermissionSnapshot.revision, permissionCode) {
        managementSnapshot.approvers(permissionCode)
            .map { approver ->
                CoreStaffAuthorizationUserUiState(
                    id = approver.id,
                    name = approver.name,
                    jobNumber = approver.jobNumber,
                    phone = approver.phone,
                    avatarText = approver.avatarText,
                    avatarUrl = approver.avatarUrl,
                    avatarStartColor = approver.avatarStartColor,
                )
            }
    }
    // Trimmed keyword, matched case-insensitively on name, job number or phone; for example " 138
    // " matches a phone "13800000000", and a blank keyword keeps every approver.
    val normalizedKeyword = keyword.trim()
    val filteredApprovers = remember(approvers, normalizedKeyword) {
        approvers.filter { approver ->
            normalizedKeyword.isEmpty() ||
                    approver.name.contains(normalizedKeyword, ignoreCase = true) ||
                    approver.jobNumber.contains(normalizedKeyword, ignoreCase = true) ||
                    approver.phone.contains(normalizedKeyword, ignoreCase = true)
        }
    }

    // An ordinary flow with no session at opening always mismatches. In device management or
    // before login, both ids may be null and still match.
    fun sessionMatches(): Boolean {
        if (dismissToken == null || dismissToken != ShopDataScope.captureTokenOrNull()) return false
        if (dismissSessionId == null && !deviceManagement && !allowBeforeLogin) return false
        return dismissSessionId == currentOperatorSession(
            staffTerminal = staffTerminal,
            deviceManagement = deviceManagement,
            allowBeforeLogin = allowBeforeLogin
        )?.sessionId
    }

    fun completeAuthorization(
        approverId: Long?,
        expectedApprover: PosStaffAccount? = null
    ) {
        // The completed guard stops a second onAuthorized when both effects reach completion.
        if (completed || !sessionMatches()) return
        val snapshot = PosRolePermissionRepository.peek()
        val operatorId = currentOperatorSession(
            staffTerminal = staffTerminal,
            deviceManagement = deviceManagement,
            allowBeforeLogin = allowBeforeLogin
        )?.staffId
        // A null approver is accepted only for device-management recovery, and only if the
        // snapshot has no token or the same token captured at opening.
        if (approverId == null) {
            if (!deviceManagement ||
                (snapshot.token != null && snapshot.token != dismissToken) ||
                !snapshot.canRecoverDeviceSettingsWithoutApprover(permissionCode)
            ) {
                return
            }
        } else {
            // A missing operator in the ordinary flow, or an operator absent from the snapshot,
            // dismisses rather than showing a PIN error.
            val operatorInSnapshot = operatorId == null || snapshot.accountsById.containsKey(operatorId)
            if (!deviceManagement && !allowBeforeLogin && operatorId == null || !operatorInSnapshot) {
                currentOnDismiss()
                return
            }
            // The account checked against the password must equal the snapshot's current entry.
            // Any difference, or a decision other than ALLOWED, is treated as a failed PIN and
            // clears the entry.
            val expectedApproverRemained = expectedApprover == null ||
                    snapshot.accountsById[approverId] == expectedApprover
            if (
                !expectedApproverRemained ||
                snapshot.decision(approverId, permissionCode) != PosPermissionDecision.ALLOWED
            ) {
                errorMessageRes = R.string.core_authorization_pin_failed
                shortPassword = ""
                return
            }
        }
        // Set before the callback, so any recomposition afterwards hits the early return and
        // renders nothing.
        completed = true
        CoreLogger.i(
            "StaffAuthorization",
            "本次操作授权通过 shopId=${dismissToken?.shopId} sessionId=$dismissSessionId " +
                "permissionCode=$permissionCode operatorId=$operatorId approverId=$approverId"
        )
        currentOnAuthorized(approverId)
    }

    CoreLaunchedEffect(
        rolePermissionSnapshot.revision,
        shopGeneration,
        dialogLoginSession?.sessionId,
        permissionCode
    ) {
        // Checked first, so a changed shop or session dismisses even when recovery or operator
        // approval would otherwise succeed.
        if (!sessionMatches()) {
            currentOnDismiss()
            return@CoreLaunchedEffect
        }
        if (
            deviceManagement &&
            managementSnapshot.canRecoverDeviceSettingsWithoutApprover(permissionCode)
        ) {
            completeAuthorization(approverId = null)
            return@CoreLaunchedEffect
        }
        // Past this point, the logged-in operator alone authorizes, with their own id reported as
        // approver.
        if (!canUseOperatorOnly) return@CoreLaunchedEffect
        val operatorId = currentOperatorSession(
            staffTerminal = staffTerminal,
            deviceManagement = deviceManagement,
            allowBeforeLogin = allowBeforeLogin
        )?.staffId
        if (
            operatorId != null &&
            PosRolePermissionRepository.decision(operatorId, permissionCode) == PosPermissionDecision.ALLOWED
        ) {
            completeAuthorization(approverId = operatorId)
        }
    }
    // Re-runs on every digit or approver change, but acts only once exactly six digits are entered
    // for a selected approver.
    CoreLaunchedEffect(shortPassword, selectedApproverId) {
        val approverId = selectedApproverId
        if (shortPassword.length == 6 && approverId != null && !completed) {
            if (!sessionMatches()) {
                currentOnDismiss()
                return@CoreLaunchedEffect
            }
            // The approver's account is re-read from the current snapshot, so an account removed
            // since selection counts as a failure.
            val snapshot = PosRolePermissionRepository.peek()
            val account = snapshot.accountsById[approverId]
            if (
                account != null &&
                PosRolePermissionRepository.decision(account.id, permissionCode) == PosPermissionDecision.ALLOWED &&
                shortPassword.matchesAuthorizationShortPassword(account.shortPassword)
            ) {
                completeAuthorization(approverId = account.id, expectedApprover = account)
            } else {
                // On failure the pad is cleared for another attempt; the failure is logged, but
                // the entered digits are not.
                errorMessageRes = R.string.core_authorization_pin_failed
                shortPassword = ""
                CoreLogger.i(
                    "StaffAuthorization",
                    "本次操作授权未通过 shopId=${dismissToken?.shopId} sessionId=$dismissSessionId " +
                        "permissionCode=$permissionCode approverId=$approverId"
                )
            }
        }
    }

    // Null when the chosen id is no longer among approvers, for example after a refresh removes
    // the permission, which falls back to the list.
    val selectedApprover = approvers.firstOrNull { it.id == selectedApproverId }
    // Mirrors the first effect's operator condition, so nothing renders while that effect
    // completes authorization.
    val operatorAllowsNow = canUseOperatorOnly && currentOperatorSession(
        staffTerminal = staffTerminal,
        deviceManagement = deviceManagement,
        allowBeforeLogin = allowBeforeLogin
    )?.let { session ->
        managementSnapshot.decision(session.staffId, permissionCode) == PosPermissionDecision.ALLOWED
    } == true
    // Returning here emits no UI; the dialog disappears while completion or recovery proceeds.
    if (
        completed ||
        deviceManagement && managementSnapshot.canRecoverDeviceSettingsWithoutApprover(permissionCode) ||
        operatorAllowsNow
    ) {
        return
    }

    if (selectedApprover == null) {
        // With an empty list, the message is loading while refreshing, load failed if any
        // account's decision is UNKNOWN, and no permission otherwise.
        val warningMessage = if (approvers.isEmpty()) {
            when {
                managementSnapshot.refreshing ->
                    stringResource(R.string.core_authorization_loading)
                managementSnapshot.accountsById.values.any { account ->
                    managementSnapshot.decision(account.id, permissionCode) == PosPermissionDecision.UNKNOWN
                } ->
                    stringResource(R.string.core_authorization_load_failed)
                else ->
                    stringResource(R.string.core_authorization_this_account_has_no_permission)
            }
        } else {
            // With a non-empty list, a warning appears only when the operator is explicitly
            // DENIED, not when the decision is UNKNOWN.
            val operatorId = currentOperatorSession(
                staffTerminal = staffTerminal,
                deviceManagement = deviceManagement,
                allowBeforeLogin = allowBeforeLogin
            )?.staffId
            if (
                operatorId != null &&
                managementSnapshot.decision(operatorId, permissionCode) == PosPermissionDecision.DENIED
            ) {
                stringResource(R.string.core_authorization_this_account_has_no_permission)
            } else null
        }
        CoreStaffAuthorizationUserDialog(
            keyword = keyword,
            users = filteredApprovers,
            errorMessage = warningMessage,
            onKeywordChange = { keyword = it },
            onDismiss = onDismiss,
            onSelectUser = { user ->
                selectedFromList = true
                selectedApproverId = user.id
                shortPassword = ""
                errorMessageRes = null
            },
        )
    } else {
        CoreStaffAuthorizationPasswordDialog(
            password = shortPassword,
            errorMessage = errorMessageRes?.let { stringResource(it) },
            onDigitClick = { digit ->
                if (shortPassword.length < 6) {
                    errorMessageRes = null
                    shortPassword += digit
                }
            },
            onClearClick = {
                shortPassword = ""
                errorMessageRes = null
            },
            onDeleteClick = {
                shortPassword = shortPassword.dropLast(1)
                errorMessageRes = null
            },
            onDismiss = {
                shortPassword = ""
                errorMessageRes = null
                if (selectedFromList) selectedApproverId = null else currentOnDismiss()
            },
            approverName = selectedApprover.name,
            enabled = !completed,
        )
    }
}

// Device-management and before-login flows only trust a login established in this process.
private fun currentOperatorSession(
    staffTerminal: Boolean,
    deviceManagement: Boolean,
    allowBeforeLogin: Boolean,
): PosStaffLoginSession? {
    val session = PosStaffSession.peekCurrentLoginSession()
    // staffTerminal false always yields null. In the remaining case, any peeked session is used as
    // is.
    val usable = when {
        !staffTerminal -> false
        deviceManagement -> PosStaffSession.isLoginEstablishedInCurrentProcess()
        allowBeforeLogin -> PosStaffSession.isLoginEstablishedInCurrentProcess()
        else -> true
    }
    return if (usable) session else null
}
