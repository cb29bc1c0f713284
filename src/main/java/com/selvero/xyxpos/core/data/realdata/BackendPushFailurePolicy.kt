/*
 * Decides whether a failed backend push may be retried. It looks through
 * SyncIsolatedRecordsException wrappers to the errors they carry, then uses
 * canRetryBackendProjectionFailure on the underlying failure.
 */
package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException
import java.util.Collections
import java.util.IdentityHashMap

/** 判断后端推送失败是否可重试。 */
object BackendPushFailurePolicy {
    fun shouldRetry(failure: Throwable): Boolean = classify(failure, Collections.newSetFromMap(IdentityHashMap()))

    private fun classify(failure: Throwable, visited: MutableSet<Throwable>): Boolean {
        // visited compares by identity, so a throwable reached a second time gives false and
        // cycles end.
        if (!visited.add(failure)) return false
        if (failure is SyncIsolatedRecordsException) {
            val candidates = listOfNotNull(failure.cause) + failure.suppressed
            // A wrapper is retryable only if its cause or one of its suppressed throwables is.
            // With neither, it is not retryable.
            return candidates.isNotEmpty() && candidates.any { candidate -> classify(candidate, visited) }
        }
        var cause = failure.cause
        val chainVisited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        // If a deeper cause is a wrapper, that wrapper alone decides. chainVisited stops looping
        // cause chains.
        while (cause != null && chainVisited.add(cause)) {
            if (cause is SyncIsolatedRecordsException) return classify(cause, visited)
            cause = cause.cause
        }
        return canRetryBackendProjectionFailure(failure)
    }
}
