/*
 * Hands stored notification records to a publisher one at a time, in list order, and reports each
 * record's outcome through the given callbacks.
 */
@file:JvmName("H5OrderSettlementNotificationKt")

package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** 逐条解码并发布通知；发布成功后确认记录，失败时交给 failed 回调并继续处理后续记录。 */
internal suspend fun deliverH5SettlementNotifications(
    records: List<CoreKeyValueEntity>,
    shopId: Long,
    publish: suspend (H5OrderSettlementNotification) -> Unit,
    acknowledge: (CoreKeyValueEntity) -> Unit,
    failed: (CoreKeyValueEntity, Exception) -> Unit,
) {
    records.forEach { record ->
        coroutineContext.ensureActive()
        try {
            val notification = H5OrderSettlementNotification.decode(record, shopId)
            publish(notification)
            /**
             * Acknowledge runs only after publish returns, so a record whose publish throws stays
             * unacknowledged.
             */
            acknowledge(record)
        } catch (error: CancellationException) {
            // Rethrown so that a coroutine cancellation ends the loop instead of being reported
            // through failed.
            throw error
        } catch (error: Exception) {
            failed(record, error)
        }
    }
}
