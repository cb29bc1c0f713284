/*
 * Decides whether an item shows on a station: ALL mode takes every item, and otherwise a non-null
 * stall id must be among the bound ids.
 */
package com.selvero.xyxpos.core.kds

object KdsItemScopePolicy {
    fun includes(stallId: Long?, settings: KdsStationSettings): Boolean =
        includes(stallId, settings.stallBindingMode, settings.boundStallIds)

    fun includes(stallId: Long?, mode: KdsStallBindingMode, ids: Set<Long>): Boolean =
        mode == KdsStallBindingMode.ALL || (stallId != null && stallId in ids)
}
