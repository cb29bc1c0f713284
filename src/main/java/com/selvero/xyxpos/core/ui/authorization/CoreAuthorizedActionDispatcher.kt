/*
 * Runs permission-coded actions only after staff authorization. dispatch captures a shop-token and
 * staff-session context and reads the operator's decision from the current permission snapshot. It
 * then either runs the action at once or parks it in the observable pending request so an approver
 * can be chosen. complete resumes a parked request with an approver, or with none for
 * device-settings recovery, and revalidates it against a freshly captured context and snapshot.
 * perform runs the action and exposes its grant in executingGrant only while the action runs. Only
 * one request can be pending at a time; awaitGrant wraps the flow as a suspending call.
 */
package com.selvero.xyxpos.core.ui.authorization

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.data.permission.PosPermissionDecision
import com.selvero.xyxpos.core.data.permission.PosPermissionSnapshot
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.permission.canRecoverDeviceSettingsWithoutApprover
import com.selvero.xyxpos.core.data.permission.canSkipDeviceSettingsPasswordForLoggedInEmployee
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Every outside source (context capture, permission snapshot, clock, logging, device-settings
 * check, terminal check) is passed in as a function; the secondary constructor binds them to the
 * real singletons.
 */
class CoreAuthorizedActionDispatcher internal constructor(
    internal val captureContext: (String) -> CoreAuthorizationContext?,
    private val snapshot: () -> PosPermissionSnapshot,
    private val now: () -> Long,
    private val trace: (String) -> Unit,
    internal val deviceSettingsAuthorization: (String) -> Boolean,
    internal val staffTerminal: () -> Boolean
) {
    /**
     * Capture yields null without a shop token, or without a usable session for a code that is
     * neither pre-login nor device-settings. A pre-login code on a staff terminal with no login in
     * this process yields a context whose sessionId and operatorId are null.
     */
    constructor(
        allowBeforeLogin: (String) -> Boolean = { false },
        deviceSettingsAuthorization: (String) -> Boolean = { false },
        staffTerminal: () -> Boolean = { true }
    ) : this(
        captureContext = { code ->
            val token = ShopDataScope.captureTokenOrNull()
            val deviceSettings = deviceSettingsAuthorization(code)
            val login = allowBeforeLogin(code) || deviceSettings
            // Sessions are ignored off staff terminals, and for pre-login codes unless logged in within this process.
            val session = PosStaffSession.peekCurrentLoginSession()
                .takeIf { staffTerminal() && (!login || PosStaffSession.isLoginEstablishedInCurrentProcess()) }
            if (token == null || session == null && !login) null
            else CoreAuthorizationContext(token, session?.sessionId, session?.staffId)
        },
        snapshot = { PosRolePermissionRepository.peek() },
        now = { SystemClock.elapsedRealtime() },
        trace = { message -> CoreLogger.i("StaffAuthorization", message) },
        deviceSettingsAuthorization = deviceSettingsAuthorization,
        staffTerminal = staffTerminal
    )

    /**
     * Compose state, so observing UI recomposes when it changes; non-null means a prompt is
     * waiting for complete or cancel.
     */
    internal var pending by mutableStateOf<CoreAuthorizedActionRequest?>(null)
        private set
    /**
     * Set only while perform runs an action, then restored, so nested performs see the innermost
     * grant.
     */
    internal var executingGrant: CoreActionGrant? = null
        private set

    val isAuthorizing: Boolean get() = pending != null

    /**
     * The recaptured context must equal the grant's. Without an approver, the code must be a
     * device-settings code that can be recovered, and the snapshot token must be absent or
     * matching. With an approver, the tokens must match, the operator must still exist, the
     * approver account must be unchanged, and the approver must be ALLOWED.
     */
    internal fun isGrantCurrent(grant: CoreActionGrant): Boolean {
        val current = snapshot()
        if (grant.context != captureContext(grant.code)) return false
        val approver = grant.approver
        return if (approver == null) {
            deviceSettingsAuthorization(grant.code) &&
                (current.token == null || current.token == grant.context.token) &&
                current.canRecoverDeviceSettingsWithoutApprover(grant.code)
        } else {
            current.token == grant.context.token &&
                (grant.context.operatorId == null || grant.context.operatorId in current.accountsById) &&
                current.accountsById[approver.id] == approver &&
                current.decision(approver.id, grant.code) == PosPermissionDecision.ALLOWED
        }
    }

    private fun perform(
        context: CoreAuthorizationContext,
        code: String,
        approverId: Long?,
        action: () -> Unit
    ): Boolean {
        // An approver id missing from the snapshot returns false and never runs the action.
        val approver = if (approverId == null) null else snapshot().accountsById[approverId] ?: return false
        val grant = CoreActionGrant(code, context, approver)
        if (!isGrantCurrent(grant)) return false
        val previous = executingGrant
        executingGrant = grant
        // finally restores the earlier grant even if the action throws; the exception still
        // propagates.
        try {
            action()
            return true
        } finally {
            executingGrant = previous
        }
    }

    /**
     * Rejections are dropped silently because onRejected is a no-op.
     */
    fun run(code: String, isCurrent: () -> Boolean = { true }, requirePassword: Boolean = false, action: () -> Unit) {
        dispatch(code, isCurrent, {}, action, requirePassword)
    }

    fun newOperation(code: String) = CoreAuthorizedOperation(this, code)

    /**
     * The grant is checked again after resuming, because the session or snapshot may have changed
     * before the coroutine continued.
     */
    suspend fun awaitAuthorization(code: String, isCurrent: () -> Boolean): Boolean =
        awaitGrant(code, isCurrent)?.takeIf { isCurrent() && isGrantCurrent(it) } != null

    internal suspend fun awaitGrant(code: String, isCurrent: () -> Boolean): CoreActionGrant? = suspendCancellableCoroutine { continuation ->
        val action = { if (continuation.isActive) continuation.resume(executingGrant) }
        dispatch(code, isCurrent = isCurrent, onRejected = { if (continuation.isActive) continuation.resume(null) }, action = action)
        // The identity check ensures only this call's own request is cancelled, never another
        // caller's.
        continuation.invokeOnCancellation { if (pending?.action === action) cancel() }
    }

    private fun dispatch(code: String, isCurrent: () -> Boolean, onRejected: () -> Unit, action: () -> Unit, requirePassword: Boolean = false) {
        // A busy dispatcher or a stale caller is rejected at once.
        if (pending != null || !isCurrent()) {
            onRejected()
            return
        }
        val startedAt = now()
        val context = captureContext(code)
        if (context == null) {
            trace("授权入口拒绝：无有效员工会话 permissionCode=$code")
            onRejected()
            return
        }
        val current = snapshot()
        val operatorId = context.operatorId
        // The decision is UNKNOWN when the snapshot belongs to another token or no operator is
        // logged in, which leads to the prompt unless recovery applies.
        val decision = if (current.token == context.token && operatorId != null) {
            current.decision(operatorId, code)
        } else {
            PosPermissionDecision.UNKNOWN
        }
        // The counter sits in the companion, so ids are unique across all instances.
        val requestId = nextRequestId.incrementAndGet()
        trace(
            "授权判断 requestId=$requestId shopId=${context.token.shopId} sessionId=${context.sessionId} " +
                "operatorId=$operatorId permissionCode=$code result=$decision requirePassword=$requirePassword " +
                "costMs=${now() - startedAt}"
        )
        val deviceSettings = deviceSettingsAuthorization(code)
        // When no one can authorize a device-settings code, it runs without choosing an approver
        // or entering a password.
        if (deviceSettings && current.canRecoverDeviceSettingsWithoutApprover(code)) {
            trace(
                "设备设置无人可授权 requestId=$requestId shopId=${context.token.shopId} sessionId=${context.sessionId} " +
                    "operatorId=$operatorId permissionCode=$code snapshotShopId=${current.token?.shopId} " +
                    "refreshing=${current.refreshing}，免选人免密码"
            )
            // Recapturing the context rejects the request if the token or session changed after
            // the first capture.
            if (context == captureContext(code) && isCurrent() && perform(context, code, null, action)) return
            onRejected()
            return
        }
        // The action runs directly only when no password is forced and the operator is ALLOWED;
        // device-settings codes also need the skip-password rule.
        if (!requirePassword &&
            decision == PosPermissionDecision.ALLOWED &&
            operatorId != null &&
            (!deviceSettings || canSkipDeviceSettingsPasswordForLoggedInEmployee(code))
        ) {
            if (context == captureContext(code) && isCurrent() && perform(context, code, operatorId, action)) return
            onRejected()
            return
        }
        // Otherwise the request is parked until the UI calls complete or cancel.
        pending = CoreAuthorizedActionRequest(requestId, code, context, action, isCurrent, onRejected, deviceSettings, requirePassword)
    }

    internal fun complete(request: CoreAuthorizedActionRequest, approverId: Long?) {
        // Completions for a request that was cancelled or replaced are ignored.
        if (pending !== request) return
        // pending is cleared before the action runs, so the action can dispatch again.
        pending = null
        val current = snapshot()
        // For example, approver 7 is ALLOWED but the operator's account has been removed from the
        // snapshot, so authorized is false and onRejected runs. perform repeats the check with
        // isGrantCurrent, which also compares the approver account.
        val authorized = request.context == captureContext(request.code) && request.isCurrent() &&
            if (approverId == null) {
                request.deviceSettings &&
                    (current.token == null || current.token == request.context.token) &&
                    current.canRecoverDeviceSettingsWithoutApprover(request.code)
            } else {
                current.token == request.context.token &&
                    (request.context.operatorId == null || request.context.operatorId in current.accountsById) &&
                    current.decision(approverId, request.code) == PosPermissionDecision.ALLOWED
            }
        trace(
            "授权续接 requestId=${request.id} shopId=${request.context.token.shopId} " +
                "sessionId=${request.context.sessionId} operatorId=${request.context.operatorId} " +
                "approverId=$approverId permissionCode=${request.code} allowed=$authorized"
        )
        if (!authorized || !perform(request.context, request.code, approverId, request.action)) request.onRejected()
    }

    /**
     * pending is cleared before onRejected runs, so the callback can dispatch again; with nothing
     * pending this does nothing.
     */
    fun cancel() {
        val request = pending
        pending = null
        request?.onRejected()
        request?.let { trace("授权取消 requestId=${it.id} permissionCode=${it.code} sessionId=${it.context.sessionId}") }
    }

    private companion object {
        private val nextRequestId = AtomicLong()
    }
}
