package com.selvero.xyxpos.core.cache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

private suspend fun CoroutineScope.awaitStartupPreparation() {
    // Skip launching the first-frame wait when startup preparation has already completed.
    if (CoreCacheWarmupCoordinator.startupPreparationReady.isCompleted) return
    val firstFrame = async { awaitFirstFrame() }
    try {
        // Resume as soon as either startup preparation or the first frame is ready.
        select<Unit> {
            CoreCacheWarmupCoordinator.startupPreparationReady.onAwait { startupReadyAwait() }
            firstFrame.onAwait { firstFrameAwait() }
        }
    } finally {
        // Cancel the first-frame wait if startup won, so no child coroutine stays pending in the
        // scope.
        firstFrame.cancel()
    }
}
