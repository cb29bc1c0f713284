/*
 * Wraps order sync reads so failures are logged or isolated while coroutine cancellation still
 * propagates. A single fact read logs the shop id and raw input as JSON before rethrowing. A batch
 * read that throws is retried one order at a time, so one bad order costs only its own result.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal inline fun <T> readOrderSyncFact(
    shopId: Long,
    raw: Any,
    read: () -> T
): T =
    try {
        read()
    } catch (error: CancellationException) {
        // CancellationException is rethrown untouched, here and in the batch reader, so
        // cancellation is neither logged nor counted as a failure.
        throw error
    } catch (error: Exception) {
        CoreLogger.e(
            tag = "OrderSyncFact",
            message = "附属事实读取失败 shopId=$shopId raw=${JSON.toJSONString(raw)}",
            throwable = error
        )
        throw error
    }

internal fun readIndependentOrderSyncBatch(
    orderIds: List<Long>,
    read: (List<Long>) -> OrderSyncBundleBatchLoadResult,
    failed: (List<Long>, Exception) -> Unit
): OrderSyncBundleBatchLoadResult {
    try {
        return read(orderIds)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: Exception) {
        // The failed callback runs for every attempt that throws. For ids [1, 2, 3] where only 2
        // is bad, it runs for [1, 2, 3] and then for [2], and the result holds bundles for 1 and 3
        // plus a failure for 2.
        failed(orderIds, throwable)
        if (orderIds.size == 1) {
            return OrderSyncBundleBatchLoadResult(
                bundlesByOrderId = emptyMap(),
                incompleteReasonsByOrderId = emptyMap(),
                missingOrderIds = emptySet(),
                failuresByOrderId = mapOf(orderIds.single() to throwable)
            )
        }
        // Fall back to reading each order on its own and merge the results.
        val bundlesByOrderId = linkedMapOf<Long, OrderSyncBundle>()
        val reasonsByOrderId = linkedMapOf<Long, String>()
        val missingOrderIds = linkedSetOf<Long>()
        val failuresByOrderId = linkedMapOf<Long, Exception>()
        orderIds.forEach { orderId ->
            val result = readIndependentOrderSyncBatch(
                orderIds = listOf(orderId),
                read = read,
                failed = failed
            )
            bundlesByOrderId.putAll(result.bundlesByOrderId)
            reasonsByOrderId.putAll(result.incompleteReasonsByOrderId)
            missingOrderIds += result.missingOrderIds
            failuresByOrderId.putAll(result.failuresByOrderId)
        }
        return OrderSyncBundleBatchLoadResult(
            bundlesByOrderId = bundlesByOrderId,
            incompleteReasonsByOrderId = reasonsByOrderId,
            missingOrderIds = missingOrderIds,
            failuresByOrderId = failuresByOrderId
        )
    }
}
