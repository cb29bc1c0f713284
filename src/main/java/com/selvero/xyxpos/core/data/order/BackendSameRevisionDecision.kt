/*
 * Enumerates five same-revision decisions; no logic is attached to them here.
 */
package com.selvero.xyxpos.core.data.order

enum class BackendSameRevisionDecision {
    APPLY_NEW,
    APPLY_NEWER,
    APPLY_REFRESH,
    IGNORE_STALE,
    UNCHANGED
}
