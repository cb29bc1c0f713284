/*
 * Suspends until the core app's first-frame gate lets callers continue.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.app.CoreFirstFrameGate

internal suspend fun awaitFirstFrame() {
    CoreFirstFrameGate.awaitFirstFrame()
}
