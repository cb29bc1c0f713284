/*
 * Hands out at most one auto-open event per approval detail id and exposes the newest one through
 * a StateFlow. Every method is synchronized, so the set of seen ids and the flow always change
 * together.
 */
package com.selvero.xyxpos.core.data.order

import java.util.HashSet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 管理待审核批次自动弹窗，每个批次主键只触发一次（remove 或 reset 后可再次触发）。 */
class OrderApprovalAutoOpenEventStore {
    private val eventSequence = AtomicLong(0)
    private val notifiedDetailIds = HashSet<Long>()
    private val _latestEvent = MutableStateFlow<OrderApprovalAutoOpenEvent?>(null)

    val latestEvent: StateFlow<OrderApprovalAutoOpenEvent?> = _latestEvent.asStateFlow()

    @Synchronized
    fun publishOnce(detailId: Long): OrderApprovalAutoOpenEvent? {
        require(detailId > 0) { "审核批次主键无效" }
        // add returns false for an id already seen, so a repeat publish yields null and leaves the
        // flow untouched until remove or reset forgets the id.
        if (!notifiedDetailIds.add(detailId)) return null
        val event = OrderApprovalAutoOpenEvent(
            eventId = eventSequence.incrementAndGet(),
            detailId = detailId
        )
        _latestEvent.value = event
        return event
    }

    @Synchronized
    fun clear() {
        _latestEvent.value = null
    }

    @Synchronized
    fun remove(detailId: Long) {
        notifiedDetailIds.remove(detailId)
        // The flow is cleared only when it still holds this id's event, so a newer event for
        // another id stays visible.
        if (_latestEvent.value?.detailId == detailId) {
            _latestEvent.value = null
        }
    }

    @Synchronized
    fun reset() {
        notifiedDetailIds.clear()
        _latestEvent.value = null
    }
}
