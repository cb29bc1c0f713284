package com.selvero.xyxpos.core.app

import kotlinx.coroutines.CompletableDeferred

/**
 * Lets startup work wait for the first drawn frames: the app's very first page frame, and the
 * first frame of the startup destination (the page startup routes to). Pages report both as they
 * draw.
 */
object CoreFirstFrameGate {
    private val firstFrame = CompletableDeferred<Unit>()
    private val startupDestinationFrame = CompletableDeferred<Unit>()

    suspend fun awaitFirstFrame() {
        firstFrame.await()
    }

    suspend fun awaitStartupDestinationFrame() {
        startupDestinationFrame.await()
    }

    /** Later reports do nothing. */
    fun markFirstFrame() {
        firstFrame.complete(Unit)
    }

    /** The startup destination is drawn, so its first frame is drawn too. */
    fun markStartupDestinationFrame() {
        firstFrame.complete(Unit)
        startupDestinationFrame.complete(Unit)
    }
}
