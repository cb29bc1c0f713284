/*
 * Enumerates the states a sync outbox entry can be in.
 */
package com.selvero.xyxpos.core.data.sync

enum class SyncOutboxState {
    PENDING,
    REPLICATED,
    BACKEND_REPORTED,
    COMPLETED,
    NEEDS_REVIEW,
}
