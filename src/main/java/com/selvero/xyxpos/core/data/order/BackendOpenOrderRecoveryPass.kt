/*
 * Runs one recovery pass over positive, deduplicated order IDs in ascending order, reporting each
 * order's failure through failed and continuing with the rest.
 */
package com.selvero.xyxpos.core.data.order

import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

internal suspend fun recoverBackendOpenOrdersOnce(
    orderIds: Collection<Long>,
    validate: () -> Unit,
    recover: suspend (Long) -> Unit,
    failed: (Long, Exception) -> Unit
) {
    // For example, IDs [5, 0, 3, 5] become [3, 5].
    orderIds
        .filter { it > 0L }
        .distinct()
        .sorted()
        .forEachIndexed { index, orderId ->
            validate()
            try {
                recover(orderId)
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so it stops the pass instead of being reported as an
                // order failure.
                throw cancellation
            } catch (exception: Exception) {
                failed(orderId, exception)
            }
            // Let other coroutines run after every 8 orders.
            if ((index + 1) % 8 == 0) yield()
        }
}
