/*
 * Finishes an accepted order command in the background by waiting for local persistence to
 * complete and then scheduling the committed acknowledgement to the target. The validate callback
 * runs before the wait and again before scheduling, so a failing check at either point stops the
 * job. Trace events mark the begin and the committed end. A timeout becomes an
 * IllegalStateException, which is logged along with the token, target and envelope, and in that
 * case nothing is scheduled.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderCommandPresentationCapture
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.logSyncFailure
import com.selvero.xyxpos.core.log.CoreFlowTrace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

internal class ContinueAcceptedOrderPersistenceJob(
    private val validate: () -> Unit,
    private val trace: CoreFlowTrace?,
    private val frozen: OrderMutationEnvelope,
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val targetSn: String,
    private val capture: OrderCommandPresentationCapture
) {
    suspend fun run() {
        try {
            validate()
            trace?.event("client.persistence_background.begin", "commandId=${frozen.commandId}")
            // withTimeoutOrNull yields null after 15000 ms, so persisted is true only when the
            // await completes within fifteen seconds.
            val persisted = withTimeoutOrNull(15000L) { capture.persistenceCompleted.await(); true } == true
            if (!persisted) {
                throw IllegalStateException("本机副本保存收尾超时，保留原入站和发送责任 commandId=${frozen.commandId}")
            }
            validate()
            OrderSyncTaskService.scheduleCommittedOrderAcknowledgement(database, frozen, token, targetSn)
            trace?.event("client.persistence_background.end", "commandId=${frozen.commandId} result=committed")
        } catch (e: CancellationException) {
            // Cancellation propagates; any other failure is only logged.
            throw e
        } catch (e: Exception) {
            logSyncFailure(
                "OrderSyncTaskService",
                "主机事实已回显，本机保存收尾未完成，原发送责任保留",
                JSON.toJSONString(mapOf("token" to token, "targetSn" to targetSn, "envelope" to frozen)),
                e
            )
        }
    }
}
