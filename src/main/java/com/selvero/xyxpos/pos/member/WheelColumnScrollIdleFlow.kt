/*
 * Wraps a Boolean scrolling flow so that each collector receives only the false values, filtered
 * by WheelColumnScrollIdleFilter.
 */
package com.selvero.xyxpos.pos.member

private class WheelColumnScrollIdleFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Boolean>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(WheelColumnScrollIdleFilter(collector))
    }
}
