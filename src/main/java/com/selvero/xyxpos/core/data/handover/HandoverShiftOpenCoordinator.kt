/*
 * Registers a shift opening with the backend after login on cashier and server devices, and
 * replays unfinished openings from stored pending markers. afterLogin and resumePending capture a
 * ShiftExecutionSession for the current shop scope token, then schedule one background job per
 * session and shift. Each job calls ensureCapturedOpened. In local authority mode that saves a
 * marker, freezes an open request, posts it and records the receipt; in remote authority mode it
 * sends an OPEN business command instead. publishConfirmedPending then publishes the open identity
 * and deletes the marker. The jobs map, the gate and publishedSession are shared by every caller,
 * and replacing the published session cancels the jobs keyed to the old one.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.MasterBusinessNetworkRequest
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 负责收银机和服务员设备的开班登记；登录后在后台提交，失败时保留待办记录供后续恢复补发。
 */
internal object HandoverShiftOpenCoordinator {
    private const val TAG = "HandoverShiftOpen"
    /**
     * Marker keys are this prefix, the shop id, a colon and the shift id, and the value is the
     * shift id. For example, shop 42 and shift "s-7" give "shift_open_pending:v1:42:s-7". Because
     * the colon follows the shop id, the prefix for shop 4 cannot match shop 42's keys.
     */
    private const val PENDING = "shift_open_pending:v1:"

    /**
     * SupervisorJob keeps one failed job from cancelling the others. Failures that escape a
     * launched job go to the CoreCoroutineFailures handler, and the scope keeps running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("HandoverShiftOpenCoordinator"))
    /**
     * Holds at most one registered job per (session, shiftId) pair. The map's monitor also guards
     * publishedSession, so both are read and written only under synchronized(jobs).
     */
    private val jobs = mutableMapOf<Pair<ShiftExecutionSession, String>, Job>()
    /**
     * Serialises the local open path of ensureCapturedOpened per (session, shiftId), so two
     * callers for the same shift cannot post the same opening at the same time.
     */
    internal val gate = KeyedSuspendOperationGate<Pair<ShiftExecutionSession, String>>()
    /**
     * The session that captureSession last returned. It is replaced when the token differs or when
     * the previous session reports a failure.
     */
    private var publishedSession: ShiftExecutionSession? = null

    /**
     * The service is built on first use with the base URL that is current at that moment, and this
     * instance keeps that URL afterwards.
     */
    private val api by lazy { CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.currentBaseUrl()) }

    /**
     * Reuses the published session when it has the same token and currentFailure() is null.
     * Otherwise it publishes a new session and cancels every job keyed to the old one. For
     * example, a second login with an unchanged token keeps the running jobs, while a new token
     * cancels them.
     */
    private fun captureSession(token: ShopDataScopeToken): ShiftExecutionSession {
        val validateOrigin = ShiftBusinessCommands.captureOrigin(token)
        // 在同一把锁内决定是否沿用已发布会话，并收集被替换会话的 Job，锁外再取消。
        var cancellation: Exception? = null
        var jobsToCancel: List<Job> = emptyList()
        val session = ShopDataScope.withUnchanged(token) {
            synchronized(jobs) {
                validateOrigin()
                val previous = publishedSession
                val previousFailure = previous?.currentFailure()
                val captured = if (
                    previous != null &&
                    previous.token == token &&
                    previousFailure == null
                ) {
                    previous
                } else {
                    ShiftExecutionSession(token, validateOrigin)
                }
                // This check comes before the assignment, so an origin lost while the session was
                // being chosen throws and leaves publishedSession unchanged.
                validateOrigin()
                publishedSession = captured
                // Comparison is by reference. When the session is reused, no jobs are collected
                // and the previous failure is not carried over.
                if (previous !== captured) {
                    cancellation = previousFailure
                    jobsToCancel = jobs
                        .filterKeys { (owner, _) -> owner === previous }
                        .values
                        .toList()
                }
                captured
            }
        }
        // The old session's failure, if any, becomes the cause of each cancellation, so the
        // cancelled jobs show why they ended.
        jobsToCancel.forEach { job ->
            job.cancel(
                CancellationException(
                    "开班原发布来源已替换 token=$token",
                ).also { exception ->
                    cancellation?.let(exception::initCause)
                },
            )
        }
        return session
    }

    /**
     * Does not suspend and returns at once. All device checks and network work run later in the
     * scope.
     */
    fun afterLogin(shift: PosShiftSessionSnapshot) {
        val token = ShopDataScope.captureToken()
        // A snapshot from another shop throws IllegalArgumentException straight to the caller,
        // before anything is logged or launched.
        require(token.shopId == shift.shopId)
        val session = try {
            captureSession(token)
        } catch (exception: Exception) {
            CoreLogger.e(
                TAG,
                "开班恢复来源捕获失败 token=$token shift=${JSON.toJSONString(shift)}",
                exception,
            )
            return
        }
        // This launcher job is not stored in jobs, so captureSession never cancels it. Only its
        // own ensureActive and origin checks end it early.
        scope.launch {
            try {
                CorePageTransitionGate.awaitTransitionIdle()
                ensureActive()
                session.validatePublishedOrigin()
                val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
                ensureActive()
                session.validatePublishedOrigin()
                val localDeviceType = BackendDeviceType.fromValue(binding?.localDeviceTypeCode)
                // Any other device type ends the job quietly, and so does whatever fromValue
                // returns for a missing binding.
                if (localDeviceType !in setOf(BackendDeviceType.CASHIER, BackendDeviceType.SERVER)) {
                    return@launch
                }
                // The login shift is scheduled before the stored markers are scanned. If the scan
                // reaches this shift's marker while its job is still active, schedule returns
                // without adding a second job.
                schedule(shift, session)
                resumeCapturedPending(session)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (exception: Exception) {
                CoreLogger.e(TAG, "恢复开班登记失败 shopId=${token.shopId}", exception)
            }
        }
    }

    /** 重新捕获会话并恢复当前门店的开班待办。 */
    suspend fun resumePending(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        // Capturing again can replace the published session and cancel the jobs it owned before
        // the scan starts.
        coroutineContext.ensureActive()
        resumeCapturedPending(captureSession(token))
    }

    internal suspend fun resumeCapturedPending(session: ShiftExecutionSession) {
        // The caller's context is kept so that every check inside withContext tests the caller's
        // job, not only the IO block.
        val execution = coroutineContext
        val token = session.token
        withContext(Dispatchers.IO) {
            execution.ensureActive()
            session.validatePublishedOrigin()
            // In any mode other than LOCAL_AUTHORITY, the scan returns without reading a marker.
            if (
                OrderSyncBridge.resolveOrderMutationAuthority(token) !=
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
            ) {
                return@withContext
            }
            validateResumeCapture(
                execution = execution,
                session = session,
                token = token,
            )
            val database = CoreDatabaseManager.database
            val dao = database.coreKeyValueDao()
            var lastKey = ""
            while (true) {
                validateResumeCapture(
                    execution = execution,
                    session = session,
                    token = token,
                )
                // Reads at most 64 of this shop's markers per page. The cursor is the last key of
                // the previous page, and the loop ends on the first empty page.
                val records = dao.getByKeyPrefixPage(
                    "$PENDING${token.shopId}:",
                    lastKey,
                    64,
                )
                validateResumeCapture(
                    execution = execution,
                    session = session,
                    token = token,
                )
                if (records.isEmpty()) {
                    return@withContext
                }
                records.forEach { entity ->
                    try {
                        validateResumeCapture(
                            execution = execution,
                            session = session,
                            token = token,
                        )
                        // The key must be exactly the prefix plus the stored value. A mismatched
                        // marker fails only this record and stays in the table.
                        require(entity.key == "$PENDING${token.shopId}:${entity.value}")
                        // A missing shift throws here. The failure is logged and the marker is
                        // kept.
                        val shift = requireNotNull(
                            PosShiftSession.loadShiftById(
                                database,
                                token,
                                entity.value,
                            ),
                        )
                        validateResumeCapture(
                            execution = execution,
                            session = session,
                            token = token,
                        )
                        schedule(
                            shift = shift,
                            session = session,
                        )
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (exception: Exception) {
                        CoreLogger.e(
                            TAG,
                            "恢复开班责任失败 token=$token record=$entity",
                            exception,
                        )
                        // Validates again after a logged failure. If the failure came from a lost
                        // session, a cancelled caller or a lost master role, this check throws and
                        // ends the whole scan instead of moving to the next record.
                        validateResumeCapture(
                            execution = execution,
                            session = session,
                            token = token,
                        )
                    }
                }
                // The cursor advances by key, so markers that running jobs delete in the meantime
                // do not make the scan repeat or skip a page.
                lastKey = records.last().key
            }
        }
    }

    /**
     * Throws if the caller was cancelled, the session's origin check fails, or the token is no
     * longer master.
     */
    private fun validateResumeCapture(
        execution: CoroutineContext,
        session: ShiftExecutionSession,
        token: ShopDataScopeToken,
    ) {
        execution.ensureActive()
        session.validatePublishedOrigin()
        ShiftBusinessCommands.requireMaster(token)
    }

    /**
     * Can be called from inside a running job for the same session and shift, for example through
     * requestConfirmedPublication. In that case the active entry is that job itself, so the call
     * returns without doing anything.
     */
    internal fun schedule(
        shift: PosShiftSessionSnapshot,
        session: ShiftExecutionSession,
    ) {
        val token = session.token
        require(shift.shopId == token.shopId)
        val key = session to shift.shiftId
        // 查找、创建和登记 Job 在同一把锁内完成；LAZY 启动保证登记完成后才开始执行。
        ShopDataScope.withUnchanged(token) {
            synchronized(jobs) {
                session.validatePublishedOrigin()
                // Only an active job blocks a new one. A finished entry that was not yet removed
                // is overwritten.
                if (jobs[key]?.isActive == true) return@withUnchanged
                lateinit var scheduledJob: Job
                scheduledJob = scope.launch(start = CoroutineStart.LAZY) {
                    // Runs at most three attempts. A retryable failure on attempt 0 waits 1000 ms,
                    // and on attempt 1 waits 2000 ms; a failure on attempt 2 ends the job, so the
                    // 60000 ms cap is never reached.
                    var backoffMillis = 1_000L
                    repeat(3) { attempt ->
                        ensureActive()
                        try {
                            CorePageTransitionGate.awaitTransitionIdle()
                            ensureActive()
                            session.validatePublishedOrigin()
                            // A null result still reaches ensureCapturedOpened, which returns null
                            // when its own token-scoped lookup also misses.
                            val current = PosShiftSession.loadShiftById(shift.shiftId)
                            ensureActive()
                            session.validatePublishedOrigin()
                            // 已交接或已有后台开班主键时跳过开班请求，只发布已确认的待办。
                            if (current?.handedOver != true && current?.backendOpenHandoverId == null) {
                                ensureCapturedOpened(
                                    shift = shift,
                                    session = session,
                                    validateOrigin = session.validatePublishedOrigin,
                                )
                            }
                            // Runs even when the open request was skipped, so a marker left after
                            // an earlier receipt is still published and cleared.
                            publishConfirmedPending(
                                shift = shift,
                                token = token,
                                validateOrigin = session.validatePublishedOrigin,
                            )
                            return@launch
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (exception: Exception) {
                            CoreLogger.e(
                                TAG,
                                "开班登记失败 shopId=${shift.shopId} shiftId=${shift.shiftId} staffId=${shift.staffId}",
                                exception,
                            )
                            // A failure that cannot be retried ends the job. Any marker saved
                            // before it stays in place for resumeCapturedPending.
                            if (!canRetryBackendProjectionFailure(exception)) {
                                return@launch
                            }
                            if (attempt == 2) {
                                return@launch
                            }
                            delay(backoffMillis)
                            backoffMillis = (backoffMillis * 2).coerceAtMost(60_000L)
                        }
                    }
                }
                // The job is registered and its completion handler is attached before start().
                // Because the job is LAZY, its body never runs without a map entry.
                jobs[key] = scheduledJob
                val ownedJob = scheduledJob
                ownedJob.invokeOnCompletion {
                    synchronized(jobs) {
                        // 完成回调只删除仍指向本 Job 的登记项。
                        if (jobs[key] === ownedJob) {
                            jobs.remove(key)
                        }
                    }
                }
                // start() is called while the lock is held, so a job that finishes at once has its
                // handler wait for the lock until registration is complete.
                scheduledJob.start()
            }
        }
    }

    /**
     * 如果后台开班已经完成，直接使用本地 backend_open_handover_id；否则补发一次并回写本地开班证明。
     */
    suspend fun ensureOpened(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        validateOrigin: () -> Unit = ShiftBusinessCommands.captureOrigin(token),
    ): Long? {
        // Captures the session on each call, so calling this can replace the published session and
        // cancel the background jobs of the old one.
        require(shift.shopId == token.shopId)
        coroutineContext.ensureActive()
        validateOrigin()
        return ensureCapturedOpened(
            shift = shift,
            session = captureSession(token),
            validateOrigin = validateOrigin,
        )
    }

    internal suspend fun ensureCapturedOpened(
        shift: PosShiftSessionSnapshot,
        session: ShiftExecutionSession,
        validateOrigin: () -> Unit,
    ): Long? {
        val token = session.token
        val execution = coroutineContext
        // Used on the remote path, which does not require master. The validate check below adds
        // the master requirement for the local path.
        val applicationValidate: () -> Unit = {
            execution.ensureActive()
            validateOrigin()
            session.validatePublishedOrigin()
        }
        val validate: () -> Unit = {
            applicationValidate()
            ShiftBusinessCommands.requireMaster(token)
        }
        return withContext(Dispatchers.IO) {
            execution.ensureActive()
            applicationValidate()
            // Every mode other than REMOTE_AUTHORITY takes the local path and must be master.
            if (
                OrderSyncBridge.resolveOrderMutationAuthority(token) !=
                OrderMutationAuthorityMode.REMOTE_AUTHORITY
            ) {
                ShiftBusinessCommands.requireMaster(token)
                // 同一会话和班次的开班补发串行执行。
                return@withContext gate.runExclusive(session to shift.shiftId) {
                    validate()
                    ShiftBusinessCommands.requireMaster(token)
                    val database = CoreDatabaseManager.database
                    val current = PosShiftSession.loadShiftById(
                        database,
                        token,
                        shift.shiftId,
                    ) ?: return@runExclusive null
                    require(
                        current.staffId == shift.staffId &&
                            current.shopId == shift.shopId,
                    )
                    validate()
                    // Returns the stored id, which can be null for a handed-over shift that has no
                    // id. It also schedules publication so the marker can be cleared.
                    if (current.handedOver || current.backendOpenHandoverId != null) {
                        requestConfirmedPublication(current, session)
                        return@runExclusive current.backendOpenHandoverId
                    }
                    // 先保存待办记录，网络失败后由恢复流程继续补发。
                    savePendingOpen(database, current, token, validate)

                    // Returns a snapshot that carries a frozen backendOpenRequest. The lambda
                    // builds the request source from the local device binding, which must be bound
                    // to this shop and have both an id and a serial.
                    val stable = PosShiftSession.ensureBackendOpenIdentityBlocking(
                        database = database,
                        shift = current,
                        token = token,
                        validateOrigin = validate,
                    ) {
                        val binding = requireNotNull(CoreDeviceRuntimeBridge.loadLocalDeviceBinding())
                        require(
                            binding.bound == true &&
                                binding.shopId == token.shopId,
                        )
                        HandoverShiftOpenSource(
                            deviceId = requireNotNull(binding.deviceId),
                            deviceSn = requireNotNull(binding.sn),
                        )
                    }
                    val request = requireNotNull(stable.backendOpenRequest)
                    // If the frozen snapshot already has a backend id, it is returned without
                    // another post.
                    stable.backendOpenHandoverId?.let { return@runExclusive it }

                    validate()
                    // The request goes through fastjson to a JSON object, which becomes the body.
                    val call = api.openShift(
                        CoreRequestBodyFactory.json(JSON.parseObject(JSON.toJSONString(request))),
                    )
                    // The body lambda runs only for a response. The described request context goes
                    // with the network call made through MasterBusinessNetworkRequest.
                    return@runExclusive MasterBusinessNetworkRequest.execute(
                        call = call,
                        validateOrigin = validate,
                        requestContext = {
                            describeOpenRequest(
                                token = token,
                                frozen = stable,
                                request = request,
                            )
                        },
                    ) { body ->
                        val response = CoreResponseBodyParser.parse(body)
                        check(response.success) {
                            "开班接口拒绝 shiftId=${shift.shiftId} response=$body"
                        }
                        val data = response.body.getJSONObject("data")
                            ?: throw IllegalArgumentException("开班响应缺少数据 response=$body")
                        // The response must name this shop as deptId and identify the same shift
                        // as the frozen request. Otherwise it is rejected before any receipt is
                        // recorded.
                        check(
                            data.getLongValue("deptId") == shift.shopId &&
                                HandoverShiftOpenRequest.fromJson(data)
                                    .identifiesSameShift(request),
                        ) {
                            "开班响应身份不匹配 request=${JSON.toJSONString(request)} response=$body"
                        }
                        // Both OPEN and CLOSED count as a successful opening.
                        check(data.getString("status") in setOf("OPEN", "CLOSED")) {
                            "开班响应状态无效 response=$body"
                        }
                        val handoverId = requireNotNull(
                            HandoverReceiptPolicy.persistedId(data.get("handoverId")),
                        ) { "开班响应缺少主键 response=$body" }
                        // The receipt is written before publication is scheduled, so the scheduled
                        // job finds backendOpenHandoverId set.
                        val confirmed = PosShiftSession.recordBackendOpenReceipt(
                            database = database,
                            shift = stable,
                            remoteId = handoverId,
                            token = token,
                        )
                        requestConfirmedPublication(confirmed, session)
                        CoreLogger.i(
                            TAG,
                            "开班登记完成 shopId=${shift.shopId} shiftId=${shift.shiftId} " +
                                "handoverId=$handoverId status=${data.getString("status")}",
                        )
                        handoverId
                    }
                }
            }
            // This command replaces the local marker and request path. Its reply must match the
            // expected shift and staff before the backend id is returned.
            val command = JSONObject()
                .put("operation", "OPEN")
                .put("shiftId", shift.shiftId)
                .put("staffId", shift.staffId)
            // 远程权威模式下改为发送开班业务命令，并应用确认回执。
            return@withContext ShiftBusinessCommands.send(
                input = command,
                token = token,
                origin = applicationValidate,
            ).let { reply ->
                ShiftBusinessCommands.applyConfirmedReply(
                    reply = reply,
                    token = token,
                    expectedShiftId = shift.shiftId,
                    expectedStaffId = shift.staffId,
                ).backendOpenHandoverId
            }
        }
    }

    /**
     * Used only as the diagnostic context string for the network request.
     */
    private fun describeOpenRequest(
        token: ShopDataScopeToken,
        frozen: PosShiftSessionSnapshot,
        request: HandoverShiftOpenRequest,
    ): String = "token=$token shift=${JSON.toJSONString(frozen)} request=${JSON.toJSONString(request)}"

    /**
     * 为已确认的开班安排后台发布；调度失败只记录日志。
     */
    internal fun requestConfirmedPublication(
        shift: PosShiftSessionSnapshot,
        session: ShiftExecutionSession,
    ) {
        // Any scheduling failure is logged here instead of thrown, so a receipt already saved is
        // not treated as failed. The marker stays for a later resume.
        val token = session.token
        try {
            schedule(
                shift = shift,
                session = session,
            )
        } catch (exception: Exception) {
            CoreLogger.e(
                TAG,
                "开班回执已保存，发布调度失败 token=$token shift=${JSON.toJSONString(shift)}",
                exception,
            )
        }
    }

    internal suspend fun publishConfirmedPending(
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = ShiftBusinessCommands.captureOrigin(token),
    ) {
        // The validate check adds cancellation of the caller and the master requirement to the
        // caller's origin check.
        val execution = coroutineContext
        val validate: () -> Unit = {
            execution.ensureActive()
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
        }
        withContext(Dispatchers.IO) {
            execution.ensureActive()
            validateOrigin()
            if (
                OrderSyncBridge.resolveOrderMutationAuthority(token) !=
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
            ) {
                return@withContext
            }
            validate()
            val database = CoreDatabaseManager.database
            // If no marker exists, there is nothing pending for this shift and the call ends.
            val marker = database.coreKeyValueDao()
                .getByKey("$PENDING${token.shopId}:${shift.shiftId}")
                ?: return@withContext
            require(marker.value == shift.shiftId)
            val current = requireNotNull(
                PosShiftSession.loadShiftById(
                    database,
                    token,
                    shift.shiftId,
                ),
            )
            require(
                current.shopId == shift.shopId &&
                    current.staffId == shift.staffId,
            )
            validate()
            // An opening that is not yet confirmed keeps its marker for a later attempt.
            if (!current.handedOver && current.backendOpenHandoverId == null) {
                return@withContext
            }
            // 先发布开班身份，再清除待办记录。
            PosShiftSession.publishBackendOpenIdentity(current, token)
            clearConfirmedPending(database, current, token, validate)
        }
    }

    /**
     * Writes inside a shop-scoped transaction. insertOrReplace on a fixed key makes repeated saves
     * for one shift leave a single marker.
     */
    internal fun savePendingOpen(
        database: CoreRoomDatabase,
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = "$PENDING${token.shopId}:${shift.shiftId}",
                    value = shift.shiftId,
                ),
            )
        }
    }

    /**
     * Deletes only a marker whose value still equals this shift id.
     */
    internal fun clearConfirmedPending(
        database: CoreRoomDatabase,
        shift: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        ShopDataScope.requireUnchanged(token)
        try {
            ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
                database.coreKeyValueDao().deleteByKeyAndValue(
                    key = "$PENDING${token.shopId}:${shift.shiftId}",
                    expectedValue = shift.shiftId,
                )
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            CoreLogger.e(
                TAG,
                "开班已确认，待办清理失败 token=$token shift=${JSON.toJSONString(shift)}",
                exception,
            )
            // After a failed delete, this check throws if the origin is gone. Otherwise the error
            // is swallowed, the marker remains, and a later resume publishes again and retries the
            // delete.
            validateOrigin()
        }
    }
}
