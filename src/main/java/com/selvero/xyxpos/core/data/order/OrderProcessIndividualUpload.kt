/*
 * Checks the whole batch first, then uploads each request in turn and requires every response to
 * be acknowledged, stopping at the first failure.
 */
package com.selvero.xyxpos.core.data.order

internal suspend fun uploadOrderProcessesIndividually(
    requests: List<OrderProcessUploadRequest>,
    upload: suspend (OrderProcessUploadRequest) -> String
) {
    requireValidOrderProcessUploadBatch(requests)
    requests.forEach { request ->
        requireOrderProcessUploadAcknowledged(upload(request))
    }
}
