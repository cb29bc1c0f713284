/*
 * These are the three outcomes that decideManualQueue returns for the manual approval queue.
 */
package com.selvero.xyxpos.core.data.order

enum class BackendProcessManualQueueDecision {
    UPSERT_INIT,
    TERMINAL_UNCHANGED,
    CONFLICT
}
