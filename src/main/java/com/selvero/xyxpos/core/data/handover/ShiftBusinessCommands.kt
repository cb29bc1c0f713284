/*
 * Runs shift commands (ensure, read, list, open, handover and cash changes) either on this device,
 * when it holds local order mutation authority, or through the injected submit function, and then
 * checks the reply and applies it to the local shift store. send picks the path and wraps the
 * reply with a validator; applyConfirmedReply and refreshRange decode that reply and apply the
 * payload only when the command did not run locally. execute and executeCaptured run commands on
 * the master through MasterBusinessHandoff and recheck the shop scope, the authority, the origin
 * and cancellation around every step. Staff-affecting commands share a cached
 * ShiftExecutionSession, guarded by staffGate.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ShiftBusinessCommands {
    /**
     * Remote transport used when another device holds authority; while null, the remote path fails
     * with MASTER_UNAVAILABLE.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null
    /**
     * Builds an origin check for a token; it is volatile so that an assignment from one thread is
     * seen by others, and captureOrigin fails while it is unset.
     */
    @Volatile
    var captureExecutionOrigin: ((ShopDataScopeToken) -> (() -> Unit))? = null
    /**
     * Serializes cash commands per pair of session and staff id, and is also the monitor that
     * guards staffSession.
     */
    internal val staffGate = KeyedSuspendOperationGate<Pair<ShiftExecutionSession, Long>>()
    /**
     * Last session handed out; it is read and replaced only inside synchronized(staffGate).
     */
    private var staffSession: ShiftExecutionSession? = null

    /**
     * Requires a published binding, builds the check and runs it once immediately, so a stale
     * origin fails at capture time rather than partway through a command.
     */
    fun captureOrigin(token: ShopDataScopeToken): () -> Unit {
        ShopDataScope.requirePublishedBinding(token)
        return checkNotNull(captureExecutionOrigin) {
            "班次执行来源尚未装配 token=$token"
        }(token).also { it() }
    }

    // Reuses the cached session while it belongs to the same token and has not failed.
    internal fun captureStaffSession(
        token: ShopDataScopeToken, validateOrigin: () -> Unit
    ): ShiftExecutionSession {
        validateOrigin()
        val origin = captureOrigin(token)
        return ShopDataScope.withUnchanged(token) {
            // Locking keeps two concurrent captures from each building a session and overwriting
            // one another.
            synchronized(staffGate) {
                validateOrigin()
                origin()
                val session = staffSession?.takeIf { it.token == token && it.currentFailure() == null }
                    ?: ShiftExecutionSession(token, origin)
                // The origin is checked again after a session may have been created, so a session
                // is never published for an origin that changed meanwhile.
                origin()
                validateOrigin()
                staffSession = session
                session
            }
        }
    }

    /**
     * One token is captured and used for both the request and the reply checks; expectedStaffId
     * rejects a shift that belongs to a different staff member.
     */
    suspend fun ensure(staffId: Long): PosShiftSessionSnapshot {
        val token = ShopDataScope.captureToken()
        return applyConfirmedReply(
            send(
                JSONObject()
                    .put("operation", "ENSURE")
                    .put("staffId", staffId),
                token
            ), token, expectedStaffId = staffId
        )
    }

    /**
     * The default token is captured when the call is made, not when the reply arrives.
     */
    suspend fun refresh(
        shiftId: String,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
    ): PosShiftSessionSnapshot =
        applyConfirmedReply(
            send(
                JSONObject()
                    .put("operation", "READ")
                    .put("shiftId", shiftId),
                token
            ), token, expectedShiftId = shiftId
        )

    /**
     * Rejects a reply whose shop or expected ids differ. Local execution has already written the
     * store, so only remote replies are applied. The caller receives the stored row rather than
     * the decoded snapshot.
     */
    internal suspend fun applyConfirmedReply(
        reply: ShiftBusinessReply,
        token: ShopDataScopeToken,
        expectedShiftId: String? = null,
        expectedStaffId: Long? = null
    ): PosShiftSessionSnapshot {
        reply.validateOrigin()
        val response = reply.body
        require(response.getLong("shopId") == token.shopId)
        val encoded = response.getString("shift")
        val snapshot = PosShiftSession.decodeConfirmedShift(encoded, token)
        expectedShiftId?.let { require(snapshot.shiftId == it) }
        expectedStaffId?.let { require(snapshot.staffId == it) }
        if (!reply.executedLocally) {
            PosShiftSession.applyRemoteShiftPayload(encoded, token, reply.validateOrigin)
        }
        // Throws if the shift is not in the store after the apply step.
        val stored = requireNotNull(PosShiftSession.loadShiftById(snapshot.shiftId))
        reply.validateOrigin()
        return stored
    }

    /**
     * The default origin is evaluated at each call, so it is captured and run once before the
     * tracked work starts.
     */
    suspend fun send(
        input: JSONObject,
        token: ShopDataScopeToken,
        origin: () -> Unit = captureOrigin(token),
    ): ShiftBusinessReply = CoreAppUpdateBusinessWork.trackSuspending("shift-command shop=${token.shopId} request=$input") {
        sendWithOriginalSource(input, token, origin)
    }

    private suspend fun sendWithOriginalSource(
        input: JSONObject,
        token: ShopDataScopeToken,
        origin: () -> Unit,
    ): ShiftBusinessReply {
        // Captures the caller's context so that validate checks this call's cancellation even when
        // it is invoked from the IO dispatcher inside execute.
        val execution = currentCoroutineContext()
        fun validate() {
            execution.ensureActive()
            origin()
        }
        validate()
        val response: JSONObject
        // Authority decides the path; executedLocally records it so that later apply steps skip
        // local results. Any other mode fails as MASTER_UNAVAILABLE.
        val executedLocally = when (OrderSyncBridge.resolveOrderMutationAuthority(token)) {
            OrderMutationAuthorityMode.LOCAL_AUTHORITY -> {
                // The serial is read once and must still match the device binding whenever
                // sourceDeviceId is called.
                val sourceSn = OrderSyncBridge.currentLocalSn()
                response = execute(
                    input = input,
                    token = token,
                    sourceSn = sourceSn,
                    validateOrigin = ::validate,
                    // The device id is only accepted while the local binding still matches this shop and serial.
                    sourceDeviceId = {
                        ShopDataScope.requireUnchanged(token)
                        val local = requireNotNull(CoreDeviceRuntimeBridge.loadLocalDeviceBinding())
                        require(local.bound == true && local.shopId == token.shopId && local.sn == sourceSn)
                        ShopDataScope.requireUnchanged(token)
                        val sourceDeviceId = requireNotNull(local.deviceId)
                        require(sourceDeviceId > 0L)
                        sourceDeviceId
                    },
                )
                true
            }

            OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
                response = requireNotNull(submit) { "MASTER_UNAVAILABLE" }.invoke(
                    input, token
                )
                false
            }

            else -> error("MASTER_UNAVAILABLE")
        }
        // Both paths end with the same checks: the scope is unchanged and the reply names this
        // shop.
        ShopDataScope.requireUnchanged(token)
        require(response.getLong("shopId") == token.shopId)
        validate()
        // The reply carries validate, so every later apply step rechecks the same origin and the
        // caller's cancellation.
        return ShiftBusinessReply(response, executedLocally, ::validate)
    }

    /**
     * Loads every shift in the range from the authority and applies each one locally when the
     * command ran remotely.
     */
    suspend fun refreshRange(begin: Long, end: Long, token: ShopDataScopeToken = ShopDataScope.captureToken()) {
        val reply = send(
            JSONObject()
                .put("operation", "LIST")
                .put("begin", begin)
                .put("end", end),
            token
        )
        val shifts = reply.body.getJSONArray("shifts")
        // Each shift is applied on its own; the first failure is rethrown at the end with later ones suppressed.
        var first: Exception? = null
        for (index in 0 until shifts.length()) {
            // Cancellation and origin are checked before each entry, so a long list stops
            // promptly.
            currentCoroutineContext().ensureActive()
            reply.validateOrigin()
            try {
                val encoded = shifts.getString(index)
                // Every entry is decoded against the token, even for local replies, so a malformed
                // entry is recorded as a failure; the decoded value is not used.
                PosShiftSession.decodeConfirmedShift(encoded, token)
                if (!reply.executedLocally) {
                    PosShiftSession.applyRemoteShiftPayload(encoded, token, reply.validateOrigin)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e(
                    "ShiftBusinessCommands",
                    "班次列表单条更新失败 token=$token begin=$begin end=$end index=$index body=${shifts.opt(index)}",
                    error
                )
                // After logging, a scope change or cancellation ends the loop instead of being
                // recorded as another entry failure.
                currentCoroutineContext().ensureActive()
                reply.validateOrigin()
                // For example, if entries 1 and 3 fail, the error from entry 1 is thrown at the
                // end with the error from entry 3 attached as suppressed.
                first = first?.also { it.addSuppressed(error) } ?: error
            }
        }
        first?.let { throw it }
    }

    /**
     * Runs a command on this device as master; the IO dispatcher and the handoff wrap the actual
     * work done by executeCaptured.
     */
    suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken,
        sourceSn: String,
        validateOrigin: () -> Unit = captureOrigin(token),
        sourceDeviceId: () -> Long,
    ): JSONObject {
        val execution = currentCoroutineContext()
        fun validateExecution() {
            execution.ensureActive()
            validateOrigin()
        }
        validateExecution()
        val operation = input.getString("operation")
        // Only these operations touch staff state, so only they obtain the shared session; READ,
        // LIST and OPEN receive null.
        val staffSession = if (operation in setOf(
                "HANDOVER",
                "ENSURE",
                "CASH_INITIALIZE",
                "CASH_RESERVE",
                "CASH_MODIFIED"
            )
        ) captureStaffSession(token, validateOrigin)
        else null
        // The nested requireMaster checks the caller's cancellation, the origin, the unchanged
        // scope and local authority, and it becomes the validator for every step below.
        return withContext(Dispatchers.IO) {
            fun requireMaster() {
                validateExecution()
                requireMaster(token)
            }

            requireMaster()
            val executeCaptured: suspend () -> JSONObject = {
                executeCaptured(
                    input = input,
                    token = token,
                    sourceSn = sourceSn,
                    sourceDeviceId = sourceDeviceId,
                    validateOrigin = ::requireMaster,
                    staffSession = staffSession,
                )
            }
            // READ and LIST go through executeRead, and every other operation goes through
            // executeBusiness.
            if (operation == "READ" || operation == "LIST") {
                MasterBusinessHandoff.executeRead(executeCaptured)
            } else {
                MasterBusinessHandoff.executeBusiness(executeCaptured)
            }
        }
    }

    private suspend fun executeCaptured(
        input: JSONObject,
        token: ShopDataScopeToken,
        sourceSn: String,
        sourceDeviceId: () -> Long,
        validateOrigin: () -> Unit,
        staffSession: ShiftExecutionSession?,
    ): JSONObject {
        validateOrigin()
        requireMaster(token)
        // A blank serial is rejected before any store access.
        require(sourceSn.isNotBlank())
        val snapshot = when (val operation = input.getString("operation")) {
            "READ" -> requireNotNull(PosShiftSession.loadShiftById(input.getString("shiftId")))
            "LIST" -> {
                val begin = input.getLong("begin")
                val end = input.getLong("end")
                // The range must be non-negative and ordered; for example, begin 100 with end 50
                // fails here.
                require(begin >= 0L && end >= begin)
                val shifts = PosShiftSession.loadIntersectingShifts(begin, end)
                requireMaster(token)
                // LIST returns its own body holding a shifts array, so it skips the single-shift
                // tail.
                return JSONObject()
                    .put("shopId", token.shopId)
                    .put("shifts", JSONArray(shifts.map {
                        PosShiftSession.encodeConfirmedShift(
                            it, token, validateOrigin
                        )
                    }))
                    .also { requireMaster(token) }
            }

            "HANDOVER" -> {
                // sessionId is read first, so a request without it fails before the handover
                // starts.
                val sessionId = input.getString("sessionId")
                return HandoverBusinessCommands.execute(
                    input,
                    token,
                    validateOrigin,
                    requireNotNull(staffSession),
                ) {
                    // The source is built only when the handover asks for it, and the device id
                    // must be positive.
                    HandoverCommandSource(sourceSn, sourceDeviceId().also {
                        require(it > 0L)
                    }, sourceSn, sessionId)
                }
            }

            "OPEN" -> {
                // The shift must exist and belong to the given staff member, and it is reloaded
                // after opening so the reply shows the opened state.
                val opening = requireNotNull(PosShiftSession.loadShiftById(input.getString("shiftId")))
                require(opening.staffId == input.getLong("staffId"))
                HandoverShiftOpenCoordinator.ensureOpened(opening, token, validateOrigin)
                requireNotNull(PosShiftSession.loadShiftById(opening.shiftId))
            }

            "ENSURE" -> PosShiftSession.ensureOnMaster(
                staffId = input.getLong("staffId"),
                sourceSn = sourceSn,
                sourceDeviceId = sourceDeviceId,
                token = token,
                session = requireNotNull(staffSession),
                validateOrigin = validateOrigin,
            )

            "CASH_INITIALIZE", "CASH_RESERVE", "CASH_MODIFIED" -> {
                val executionSession = requireNotNull(staffSession)
                // Commands for the same staff member within one session share a gate key, so they
                // run one after another.
                val executionKey = executionSession to input.getLong("staffId")
                return staffGate.runExclusive(executionKey) {
                    validateOrigin()
                    ShiftCashStore.executeOnMaster(input, token, sourceSn, validateOrigin).also {
                        requireMaster(token)
                        val shift = requireNotNull(
                            PosShiftSession.loadShiftById(input.getString("shiftId"))
                        )
                        // The refreshed shift is added to the cash store's result, so cash replies
                        // carry a shift just as other commands do.
                        it.put("shift", PosShiftSession.encodeConfirmedShift(shift, token, validateOrigin))
                    }
                }
            }

            else -> error("SHIFT_OPERATION_INVALID")
        }
        // This common tail encodes the single shift for READ, OPEN and ENSURE, with the authority
        // checked both before and after encoding.
        requireMaster(token)
        return JSONObject()
            .put("shopId", token.shopId)
            .put(
                "shift",
                PosShiftSession.encodeConfirmedShift(snapshot, token, validateOrigin)
            )
            .also { requireMaster(token) }
    }

    /**
     * Throws MASTER_CHANGED as soon as the scope changes or this device loses local authority.
     */
    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            "MASTER_CHANGED"
        }
    }
}
