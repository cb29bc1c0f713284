/*
 * Filters a notice down to the items a station should show, checking each item's batch time
 * window, then work scope, then stall scope. An item with children keeps only its in-scope
 * children and is dropped if none remain; the notice comes back only if an item survives.
 */
package com.selvero.xyxpos.core.kds

object KdsNoticePolicy {
    fun select(
        notice: KdsNotice,
        settings: KdsStationSettings,
        nowMillis: Long = System.currentTimeMillis()
    ): KdsNotice? {
        val rangeStartMillis = nowMillis - settings.displayRangeMillis()
        // For ADVANCE or ROLLBACK out of an assigned process, this skips the per-item process
        // check, so items moved out of scope still show.
        val isFromAssignedProcess = (notice.action == KdsNoticeAction.ADVANCE ||
            notice.action == KdsNoticeAction.ROLLBACK) &&
            KdsWorkScopePolicy.includes(notice.fromProcess, settings.workResponsibilities)
        val items = notice.items.mapNotNull { item ->
            if (!KdsOrderTimeWindow.includes(item.batchCreatedAtMillis, rangeStartMillis)) return@mapNotNull null
            if (
                !isFromAssignedProcess &&
                !KdsWorkScopePolicy.includes(item.process, settings.workResponsibilities)
            ) {
                return@mapNotNull null
            }
            if (item.children.isEmpty()) {
                item.takeIf { KdsItemScopePolicy.includes(it.stallId, settings) }
            } else {
                val scoped = item.children.filter { KdsItemScopePolicy.includes(it.stallId, settings) }
                if (scoped.isEmpty()) null else item.copy(children = scoped)
            }
        }
        // An empty result gives null, not an empty notice.
        return notice.copy(items = items).takeIf { items.isNotEmpty() }
    }
}
