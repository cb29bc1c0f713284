/*
 * Walks a throwable's cause chain to decide whether it is a backend transport failure.
 * Cancellation, SQLite and business errors anywhere in the chain give false. Network exceptions
 * count only for CONNECT or TIMEOUT. IO and timeout exceptions mark a failure, but the walk goes
 * on, so a deeper cause can still give false.
 */
package com.selvero.xyxpos.core.network

import android.database.sqlite.SQLiteException
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

internal fun Throwable.isBackendTransportFailure(): Boolean {
    var current: Throwable? = this
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var transportFailure = false
    // The identity set ends the loop on a cyclic cause chain. Example: an IOException caused by a
    // CancellationException gives false.
    while (current != null && visited.add(current)) {
        when (current) {
            is CancellationException,
            is SQLiteException,
            is CoreApiBusinessException,
            -> return false

            is CoreNetworkException -> {
                val reachabilityError = current.errorType in setOf(
                    CoreNetworkErrorType.CONNECT,
                    CoreNetworkErrorType.TIMEOUT,
                )
                if (reachabilityError) {
                    transportFailure = true
                } else {
                    return false
                }
            }

            is IOException,
            is TimeoutException,
            -> transportFailure = true
        }
        current = current.cause
    }
    return transportFailure
}
