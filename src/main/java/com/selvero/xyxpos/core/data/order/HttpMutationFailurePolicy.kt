package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.network.isHttpRequestFailure

/**
 * True only for an HTTP request failure that is not an acknowledgement-persistence failure and
 * that leaves work unfinished; 3 of 5 completed gives true, 5 of 5 gives false.
 */
internal fun shouldArchiveHttpMutationFailure(
    failure: Throwable,
    completed: Int,
    total: Int
): Boolean =
    failure !is OrderReportAcknowledgementPersistenceException &&
        completed < total && failure.isHttpRequestFailure()
