package com.selvero.xyxpos.core.coroutine

import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private const val TAG = "CoreCoroutine"

/**
 * Runs [block] and reports a failure instead of letting it reach the parent job. Cancellation is
 * rethrown, so cancelling still stops the work.
 */
private inline fun runIsolated(what: String, block: () -> Unit) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Throwable) {
        CoreLogger.e(TAG, "isolated $what failed", error)
    }
}

/**
 * Launches [block] so that its failure is logged and never cancels this scope or its siblings.
 */
fun CoroutineScope.launchIsolated(
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
): Job = launch(context, start) {
    runIsolated("launch") { block() }
}

/** [launchIsolated] on [scope]. */
@JvmName("launchIsolatedIn")
fun launchIsolated(
    scope: CoroutineScope,
    context: CoroutineContext = EmptyCoroutineContext,
    start: CoroutineStart = CoroutineStart.DEFAULT,
    block: suspend CoroutineScope.() -> Unit,
): Job = scope.launchIsolated(context, start, block)

/**
 * Collects every value; a failing [action] is logged and collection goes on with the next value.
 */
suspend fun <T> Flow<T>.collectIsolated(action: suspend (T) -> Unit) {
    collect { value -> runIsolated("collect") { action(value) } }
}

suspend fun <T> Flow<T>.collectIsolated(collector: FlowCollector<T>) {
    collectIsolated { value -> collector.emit(value) }
}

@JvmName("collectIsolatedFrom")
suspend fun <T> collectIsolated(flow: Flow<T>, action: suspend (T) -> Unit) {
    flow.collectIsolated(action)
}

/**
 * Like collectLatest: a new value cancels the action still running for the previous one. A failing
 * action is logged and collection goes on.
 */
suspend fun <T> Flow<T>.collectLatestIsolated(action: suspend (T) -> Unit) {
    collectLatest { value -> runIsolated("collectLatest") { action(value) } }
}

@JvmName("collectLatestIsolatedFrom")
suspend fun <T> collectLatestIsolated(flow: Flow<T>, action: suspend (T) -> Unit) {
    flow.collectLatestIsolated(action)
}
