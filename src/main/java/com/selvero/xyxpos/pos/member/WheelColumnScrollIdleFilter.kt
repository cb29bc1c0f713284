package com.selvero.xyxpos.pos.member

internal class WheelColumnScrollIdleFilter(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    // Passes on only the moments when scrolling has stopped.
    override suspend fun emit(value: Boolean) {
        // Every false is forwarded, including repeats, and every true is dropped.
        if (!value) {
            downstream.emit(value)
        }
    }
}
