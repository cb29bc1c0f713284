package com.selvero.xyxpos.sync.core

/**
 * Raised when a peer's master identity is rejected.
 */
class SyncLeaderFenceRejectedException(
    val rejection: SyncLeaderFenceRejection
) : IllegalStateException("master identity rejected: ${rejection.name}")
