package com.selvero.xyxpos.core.ui.effect

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * LaunchedEffect whose failures are logged instead of crashing the composition. Cancellation
 * (a key change or leaving the composition) still propagates.
 */
@Composable
fun CoreLaunchedEffect(
    vararg keys: Any?,
    block: suspend CoroutineScope.() -> Unit,
) {
    LaunchedEffect(*keys) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            CoreLogger.e("CoreLaunchedEffect", "effect failed keys=${keys.contentToString()}", error)
        }
    }
}
