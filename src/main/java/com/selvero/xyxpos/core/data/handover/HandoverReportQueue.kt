package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreRequestBudget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Application-lifetime service owning handover report submission and coalescing recovery. */
object HandoverReportQueue {
    /**
     * SupervisorJob keeps one failed recovery child from cancelling the scope, and uncaught
     * failures go to the shared coroutine failure handler tagged with this service's name.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoreCoroutineFailures.handler("HandoverReportQueue")
    )
    /**
     * The first callback logs a round that failed with an exception, saying the original shift and
     * request are kept; the second logs a round that ran out and now waits for the next wake-up.
     */
    private val recovery = CoalescingRecoveryTask(
        scope,
        { failure: Exception ->
            CoreLogger.e(
                "mHandover",
                "交班上报本轮失败，原班次及请求保留",
                failure,
            )
        },
        {
            CoreLogger.w("mHandover", "交班上报本轮耗尽，等待下一次恢复")
        }
    )

    /** Wakes pending report recovery; failures are logged and the completed local handover is never rolled back. */
    fun request(database: CoreRoomDatabase, token: ShopDataScopeToken) {
        try {
            // Recovery is only scheduled when this device holds local order authority and the
            // backend is usable; otherwise the call does nothing.
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
                CoreOnlineCapability.canUseBackend()
            ) {
                // Origin and staff session are captured at wake time, and the pair of database and
                // staff session is handed to the recovery task as the request key.
                val origin = ShiftBusinessCommands.captureOrigin(token)
                val staffSession = ShiftBusinessCommands.captureStaffSession(token, origin)
                recovery.request(database to staffSession, origin) { resumePending(database, token, origin) }
            }
        } catch (operation: CancellationException) {
            throw operation
        } catch (operation: Exception) {
            CoreLogger.e("mHandover", "交班上报唤醒失败 token=$token，已完成本地交班不回滚", operation)
        }
    }

    /**
     * Reads pending report entries for the shop in pages of 64, submitting or confirming each one,
     * and stops on the first empty page or when the backend becomes unusable.
     */
    suspend fun resumePending(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        origin: () -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            val execution = currentCoroutineContext()
            // Rechecks cancellation, the captured origin and master status; it runs before each
            // page, before each entry, inside the remote submit and after each logged failure.
            fun validate() {
                execution.ensureActive()
                origin()
                ShiftBusinessCommands.requireMaster(token)
            }
            validate()
            if (!CoreOnlineCapability.canUseBackend()) return@withContext
            val dao = database.coreKeyValueDao()
            val prefix = "master_handover_report_pending:v1:${token.shopId}:"
            var cursor = ""
            while (true) {
                validate()
                if (!CoreOnlineCapability.canUseBackend()) return@withContext
                val page = dao.getByKeyPrefixPage(prefix, cursor, 64)
                if (page.isEmpty()) return@withContext
                for (entity in page) {
                    var record: HandoverRecoveryRecord? = null
                    try {
                        validate()
                        // An entry is accepted only if its key is the shop prefix followed by its
                        // own value, which is then used as the record id.
                        require(entity.key == prefix + entity.value)
                        record = HandoverRecoveryStore.load(dao, token.shopId, entity.value)
                        val frozen = requireNotNull(record)
                        val snapshot = requireNotNull(
                            PosShiftSession.loadShiftById(database, token, frozen.shiftId)
                        )
                        // Nothing is sent unless the local shift is handed over with the same
                        // handover id as the frozen record.
                        require(snapshot.handedOver && snapshot.handoverId == frozen.handoverId) {
                            "交班上报缺少本地完成事实"
                        }
                        // A record already accepted remotely is only marked locally, so the report
                        // is not submitted again.
                        if (frozen.remoteAccepted) {
                            HandoverRecoveryStore.markRemoteAccepted(
                                database,
                                frozen,
                                requireNotNull(frozen.remoteHandoverId),
                                token,
                            )
                        } else {
                            // The remote submit runs under a 5000 ms request budget.
                            val result = withContext(CoreRequestBudget.context(5000L)) {
                                HandoverRemoteRepository.submitHandOverReport(database, frozen, token, ::validate)
                            }
                            when (result) {
                                is HandoverRemoteSubmitResult.Rejected -> error(result.message)
                                is HandoverRemoteSubmitResult.Accepted -> Unit
                            }
                        }
                        // Runs only after the entry was accepted or confirmed, because any failure
                        // above skips it.
                        HandoverBusinessCommands.requestPublicationRecovery(database, token)
                    } catch (operation: CancellationException) {
                        throw operation
                    } catch (operation: Exception) {
                        CoreLogger.e(
                            "mHandover",
                            "交班上报失败 token=$token pending=$entity " +
                                "record=${record?.let(HandoverRecoveryStore::encode)}",
                            operation,
                        )
                        // Validating after logging lets cancellation or lost master status end the
                        // pass instead of moving on to the next entry.
                        validate()
                    }
                }
                // The last key of this page is passed as the cursor for the next page query. A
                // failed entry is not retried in this pass and stays stored.
                cursor = page.last().key
            }
        }
    }
}
