/*
 * Runs the master device's handover commands: submitting and executing a handover, finishing a
 * shift that was already accepted, and publishing the results once they are committed. Every
 * database path is scoped to a shop token. Before each step, an origin check confirms that the
 * calling coroutine is still active and that the captured shop origin still holds. An accepted
 * record is committed locally in one transaction. Then its shift, its recharge and its orders are
 * published. A pending key-value marker is cleared only after every publication succeeds, so any
 * failure leaves the work open for a later recovery run.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import com.selvero.xyxpos.core.data.handover.recoverAcceptedShift as commitRecoveredShift
import com.selvero.xyxpos.core.data.handover.requestPublicationRecovery as resumeConfirmedForRecovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

object HandoverBusinessCommands {
    /**
     * Pending-marker keys are built as this prefix plus "shopId:shiftId", and the marker's value
     * is the shift id.
     */
    private const val PENDING = "master_handover_pending:v1:"
    /**
     * Stored command records use the key form prefix + "shopId:shiftId", for example
     * "master_handover_command:v1:7:S1" for shop 7 and shift S1.
     */
    private const val PREFIX = "master_handover_command:v1:"

    /**
     * Assignable hook that builds a recovery record from a database, token, shift snapshot,
     * command source and flag. It stays null until something sets it.
     */
    var prepare: ((
        CoreRoomDatabase,
        ShopDataScopeToken,
        com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot,
        HandoverCommandSource,
        Boolean,
    ) -> HandoverRecoveryRecord)? = null

    /**
     * With a SupervisorJob, one failing publication child does not cancel the scope or the other
     * children. Uncaught failures go to the named handler.
     */
    private val publicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("HandoverBusinessCommands"),
    )
    /**
     * Publication recovery runs in publicationScope. A failure is only logged, and the persisted
     * pending responsibility stays in place.
     */
    private val publicationRecovery = CoalescingRecoveryTask(
        scope = publicationScope,
        failed = { error ->
            CoreLogger.e("mHandover", "交班发布恢复失败，持久责任保留", error)
        },
        exhausted = {
            CoreLogger.w("mHandover", "交班发布恢复本轮结束，待下次真实恢复继续")
        },
    )

    /**
     * Reuses the shift commands' staff gate, so shift commands and handover commands for the same
     * session and staff id are serialized against each other.
     */
    internal val gate: KeyedSuspendOperationGate<Pair<ShiftExecutionSession, Long>>
        get() = ShiftBusinessCommands.staffGate

    /**
     * Returns early when no command record is stored for this shop and shift. The data-change
     * advance and the publication and report requests run only after the gated commit returns
     * without throwing.
     */
    internal suspend fun recoverAcceptedShift(
        database: CoreRoomDatabase,
        shift: com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        session: ShiftExecutionSession,
    ) {
        val entity = database.coreKeyValueDao().getByKey("${PREFIX}${token.shopId}:${shift.shiftId}") ?: return
        val record = HandoverRecoveryStore.decodeStoredRecord(token.shopId, shift.shiftId, entity.value)
        // Calls for one session and staff run one at a time; the accepted shift is finished in
        // its own shop-scoped transaction (see recoverAcceptedShift).
        gate.runExclusive(session to record.staffId) {
            // The alias reaches the package-level recoverAcceptedShift. An unqualified call here
            // would resolve to this member function and recurse.
            commitRecoveredShift(database, record, token)
        }
        HandoverDataChangeStore.advanceCommittedChange(token.shopId, HandoverDataChangeSource.SHIFT_SNAPSHOT)
        requestPublicationRecovery(database, token)
        HandoverReportQueue.request(database, token)
    }

    suspend fun submit(
        shiftId: String,
        staffId: Long,
        sessionId: String,
    ): HandoverRecoveryRecord {
        // The token, the caller's coroutine context and the origin are captured before the switch
        // to IO. This way, validateOrigin checks the caller's job, not the IO block's job.
        val token = ShopDataScope.captureToken()
        val context = coroutineContext
        val origin = ShiftBusinessCommands.captureOrigin(token)
        val validateOrigin = {
            context.ensureActive()
            origin()
        }
        return withContext(Dispatchers.IO) {
            submitHandover(validateOrigin, shiftId, staffId, sessionId, token)
        }
    }

    /**
     * Moves the execution block onto the IO dispatcher and returns its JSON result unchanged.
     */
    internal suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        session: ShiftExecutionSession,
        source: () -> HandoverCommandSource,
    ): JSONObject = withContext(Dispatchers.IO) {
        handoverExecuteBlock(input, session, token, validateOrigin, source)
    }

    suspend fun resumeConfirmed(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        // Uses the process-wide database from CoreDatabaseManager.
        resumeConfirmed(CoreDatabaseManager.database, token)
    }

    internal suspend fun resumeConfirmed(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        // Does nothing unless this shop's order mutations are under local authority.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) return
        val context = coroutineContext
        val origin = ShiftBusinessCommands.captureOrigin(token)
        // Beyond the checks made in submit, each check here also requires that this device is
        // still the master for the token.
        val validateOrigin = {
            context.ensureActive()
            origin()
            ShiftBusinessCommands.requireMaster(token)
        }
        // The staff session is captured on the caller's context, before the switch to IO.
        val session = ShiftBusinessCommands.captureStaffSession(token, validateOrigin)
        withContext(Dispatchers.IO) {
            recoverConfirmedHandovers(validateOrigin, database, token, context, session)
        }
    }

    internal fun commitAcceptedLocally(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
    ): PosShiftSessionSnapshot = ShopScopedDatabaseTransaction.run(
        database = database,
        token = token,
        validateOrigin = { ShopDataScope.requirePublishedBinding(token) },
    ) {
        commitInCurrentTransaction(database, record, token)
    }

    internal fun commitInCurrentTransaction(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
    ): PosShiftSessionSnapshot {
        // A record from another shop fails with IllegalArgumentException before anything is
        // written.
        require(record.shopId == token.shopId)
        val localSnapshot = HandoverLocalCommitSnapshot.fromJson(record.localCommitJson)
        // Guards against applying one handover's snapshot to another's request. The snapshot's id,
        // deptId and empId must equal the record's handoverId, shopId and staffId.
        require(
            localSnapshot.record.id == record.handoverId &&
                localSnapshot.record.deptId == record.shopId &&
                localSnapshot.record.empId == record.staffId,
        ) { "交班收尾快照与已确认请求身份不匹配" }
        // The snapshot is committed first, then the shift is finished, then the record is saved as
        // completed. All three run inside the caller's transaction, so a failure in any step rolls
        // back all of them.
        localSnapshot.commitInCurrentTransaction(database, record.remoteHandoverId, token)
        val finished = PosShiftSession.finishShiftByIdentity(
            database = database,
            token = token,
            expectedShiftId = record.shiftId,
            expectedStaffId = record.staffId,
            expectedSourceSn = record.sourceSn,
            handoverAtMillis = record.handoverAtMillis,
            handoverId = record.handoverId,
            totalPayment = record.totalPayment,
        )
        HandoverRecoveryStore.saveCompleted(database, record, token)
        return finished
    }

    internal fun requestPublicationRecovery(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        // Requests are keyed by the database and token pair.
        publicationRecovery.request(database to token) {
            // The alias calls the package-level requestPublicationRecovery rather than this
            // member.
            resumeConfirmedForRecovery(database, token)
        }
    }

    internal suspend fun publishAccepted(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        finished: PosShiftSessionSnapshot,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        val context = coroutineContext
        val checkedOrigin = {
            context.ensureActive()
            validateOrigin()
        }
        // Checks the origin once before any publishing starts.
        checkedOrigin()
        val snapshot = HandoverLocalCommitSnapshot.fromJson(record.localCommitJson)
        val failures = mutableListOf<Exception>()
        // The shift and recharge publications run separately. A failure in one is recorded and
        // logged with its domain, and the other still runs.
        val publications = listOf(
            "shift" to suspend { publishFinishedIdentity(finished, token) },
            "recharge" to suspend { publishAcceptedRecharge(token, record) },
        )
        SyncFailureIsolation.collectSuspending(
            publications,
            { publication, failure ->
                failures += failure
                CoreLogger.e(
                    "mHandover",
                    "主机交班发布失败 domain=${publication.first} record=${HandoverRecoveryStore.encode(record)}",
                    failure,
                )
            },
        ) { (_, publish) -> publish() }
        // Each order id from the committed snapshot is dispatched on its own. A failing order adds
        // to the failures and does not stop the remaining orders.
        SyncFailureIsolation.collectSuspending(
            snapshot.syncOrderIds,
            { orderId, failure ->
                failures += failure
                CoreLogger.e(
                    "mHandover",
                    "主机交班订单发布失败 orderId=$orderId record=${HandoverRecoveryStore.encode(record)}",
                    failure,
                )
            },
        ) { orderId -> dispatchOrderAccepted(checkedOrigin, database, token, orderId) }
        // If mastership was lost during publishing, this throws before the pending marker can be
        // cleared.
        ShiftBusinessCommands.requireMaster(token)
        // A single failure anywhere, for example a failing recharge, leaves the pending marker in
        // place so that a later recovery run can retry.
        if (failures.isEmpty()) clearPublishedPending(database, record, token, checkedOrigin)
    }

    /**
     * Removes the pending marker only while it still holds this record.
     */
    private fun clearPublishedPending(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        try {
            ShopScopedDatabaseTransaction.run(
                database = database,
                token = token,
                validateOrigin = validateOrigin,
            ) {
                // The marker is deleted only if the stored record still equals this one, and the
                // delete also matches the expected value (the shift id). A marker rewritten for a
                // newer record survives.
                if (HandoverRecoveryStore.load(database.coreKeyValueDao(), token.shopId, record.shiftId) == record) {
                    database.coreKeyValueDao().deleteByKeyAndValue(
                        key = "$PENDING${token.shopId}:${record.shiftId}",
                        expectedValue = record.shiftId,
                    )
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is never logged as a cleanup failure.
            throw error
        } catch (error: Exception) {
            // A lost origin is raised instead of logged. Other cleanup failures are only logged,
            // because the handover itself has already completed.
            validateOrigin()
            diagnosticOrNull("handover_pending_cleanup") {
                CoreLogger.e("mHandover", "交班已完成，待办清理失败 record=${HandoverRecoveryStore.encode(record)}", error)
            }
        }
    }
}
