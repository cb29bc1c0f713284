/*
 * Reasons a master identity is rejected, carried by SyncLeaderFenceRejectedException.
 */
package com.selvero.xyxpos.sync.core

enum class SyncLeaderFenceRejection {
    MASTER_UNAVAILABLE,
    TOKEN_MISMATCH,
    SOURCE_NOT_LEADER_EDGE
}
