/*
 * Runs the top-bar approval setup on the IO dispatcher, rethrows cancellation, and logs other
 * failures as warnings so the caller continues.
 */
package com.selvero.xyxpos.core.base

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.provideTopBarApproval() {
    runCatching {
        withContext(Dispatchers.IO) {
            initTopBarApproval()
        }
    }.onFailure { throwable ->
        if (throwable is CancellationException) {
            throw throwable
        }
        CoreLogger.w(
            "ApproveQueue",
            "top bar approval initialization failed: ${throwable.message.orEmpty()}",
        )
    }
}

/**
 * A new initializer is created on every call and invoked with the caller's scope.
 */
private suspend fun CoroutineScope.initTopBarApproval() = ProvideTopBarStateInitializer()(this)
