package com.selvero.xyxpos.core.base

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalView
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The flow trace of the current page, or null when tracing is off.
 */
val LocalFlowTrace = staticCompositionLocalOf<CoreFlowTrace?> { null }

/**
 * Suspends until this view's next frame has been drawn (the next traversal, then one posted
 * message after it).
 */
suspend fun View.awaitNextDraw() {
    suspendCancellableCoroutine { continuation ->
        val view = this
        val listener = object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                view.post { if (continuation.isActive) continuation.resume(Unit) }
                return true
            }
        }
        viewTreeObserver.addOnPreDrawListener(listener)
        continuation.invokeOnCancellation {
            view.post { if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(listener) }
        }
        invalidate()
    }
}

/**
 * Records [name] with [details] on the page trace each time the details change.
 */
@Composable
fun FlowTraceContent(name: String, details: String) {
    val trace = LocalFlowTrace.current ?: return
    CoreLaunchedEffect(trace, name, details) {
        trace.event(name, details)
    }
}

/**
 * Once the content is ready and the next frame has been drawn, logs that [pageName] drew its
 * content.
 */
@Composable
fun ContentDrawTrace(isContentReady: Boolean, pageName: String, detail: String = "") {
    val view = LocalView.current
    val trace = LocalFlowTrace.current
    CoreLaunchedEffect(isContentReady, pageName) {
        if (!isContentReady) return@CoreLaunchedEffect
        view.awaitNextDraw()
        CoreLogger.perf("PageTrace", "content_drawn page=$pageName $detail")
        trace?.event("$pageName.content_drawn", detail)
    }
}

/**
 * Records on [trace] when this element is first placed; without a trace it changes nothing.
 */
fun Modifier.flowTraceLayout(trace: CoreFlowTrace?, name: String): Modifier {
    if (trace == null) return this
    return composed {
        val placed = remember { BooleanArray(1) }
        onPlaced { coordinates ->
            if (!placed[0]) {
                placed[0] = true
                trace.event("$name.placed", "size=${coordinates.size}")
            }
        }
    }.let { this.then(it) }
}
