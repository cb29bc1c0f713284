/*
 * Resumes confirmed shift handovers left pending for the current shop. It reads pending keys a
 * page at a time, loads the matching command row, decodes the stored record and finishes the shift
 * under the handover gate. Records that resume are then published. validate runs before the loop
 * and before each page, and is also passed to publishing. A failure on one row is logged and does
 * not stop the rest.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSessionSnapshot
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.recoverConfirmedHandovers(
    validate: () -> Unit,
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    execution: CoroutineContext,
    session: ShiftExecutionSession
) {
    validate()
    val dao = database.coreKeyValueDao()
    var cursor = ""
    // Pages through pending records by key, resuming after the last key of each page.
    while (true) {
        validate()
        val pending = dao.getByKeyPrefixPage(
            "master_handover_pending:v1:" + token.shopId + ":",
            cursor,
            64
        )
        // Cancellation and the shop scope are checked after each fetch, before any row on that
        // page is touched.
        execution.ensureActive()
        ShopDataScope.requireUnchanged(token)
        if (pending.isEmpty()) break
        // Every row on the page is resumed before any is published, so a publish failure cannot
        // block another row's resume.
        val completed = buildList {
            for (row in pending) {
                // Declared outside the try so the log can show the receipt when a later step
                // fails; it stays null if the command row was never read.
                var requestId: String? = null
                try {
                    // For example, value r1 under shop 7 must sit at key
                    // master_handover_pending:v1:7:r1.
                    require(row.key == "master_handover_pending:v1:" + token.shopId + ":" + row.value) {
                        "HANDOVER_PENDING_IDENTITY_CONFLICT"
                    }
                    val commandRow = requireNotNull(
                        dao.getByKey("master_handover_command:v1:" + token.shopId + ":" + row.value)
                    )
                    requestId = commandRow.value
                    val record = HandoverRecoveryStore.decodeStoredRecord(
                        token.shopId,
                        row.value,
                        commandRow.value
                    )
                    val snapshot: PosShiftSessionSnapshot = HandoverBusinessCommands.gate.runExclusive(
                        session to record.staffId
                    ) {
                        resumeConfirmedFinishedShift(
                            database = database,
                            record = record,
                            token = token
                        )
                    }
                    add(record to snapshot)
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    CoreLogger.e(
                        "mHandover",
                        "主机交班收尾恢复失败 pending=$row receipt=$requestId",
                        cause
                    )
                }
            }
        }
        completed.forEach { (record, snapshot) ->
            try {
                HandoverBusinessCommands.publishAccepted(
                    database,
                    record,
                    snapshot,
                    token,
                    validate
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                CoreLogger.e(
                    "mHandover",
                    "主机交班发布恢复失败 record=${HandoverRecoveryStore.encode(record)}",
                    cause
                )
            }
        }
        // The cursor advances even past failed rows, so they are not retried in this pass.
        cursor = pending.last().key
    }
}
