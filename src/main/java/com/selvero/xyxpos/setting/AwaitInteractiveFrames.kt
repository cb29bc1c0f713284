/*
 * Suspends over three Compose frames, stepping a shared render stage to 1 then 2 and logging
 * elapsed time after each frame.
 */
package com.selvero.xyxpos.setting

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import com.selvero.xyxpos.core.log.CoreLogger

// Advances the render stage one frame at a time, logging the time to each interactive stage.
private suspend fun awaitInteractiveFrames(
    renderTraceStart: Long,
    renderStage: MutableIntState
) {
    // Each withFrameNanos call suspends until the next frame, so every logged cost includes that
    // frame.
    withFrameNanos { }
    CoreLogger.perf("PageTrace", "setting_shell_interactive cost=${SystemClock.elapsedRealtime() - renderTraceStart}ms")
    // The stage changes only after a frame has passed, so readers of renderStage see 1 and then 2
    // on separate frames.
    renderStage.intValue = 1
    withFrameNanos { }
    CoreLogger.perf(
        "PageTrace",
        "setting_navigation_interactive cost=${SystemClock.elapsedRealtime() - renderTraceStart}ms"
    )
    renderStage.intValue = 2
    withFrameNanos { }
    CoreLogger.perf(
        "PageTrace",
        "setting_content_interactive cost=${SystemClock.elapsedRealtime() - renderTraceStart}ms"
    )
}
