/*
 * Enumerates four possible outcomes of judging a remote inventory snapshot.
 */
package com.selvero.xyxpos.core.data.goods

enum class RemoteInventorySnapshotDecision {
    APPLY,
    IDENTICAL_REPLAY,
    IGNORE_SUPERSEDED,
    REJECT_STALE_OR_CONFLICT
}
