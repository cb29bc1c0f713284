/*
 * Wraps a Boolean flow so collectors see only its false values, dropping every true emission.
 */
package com.selvero.xyxpos.pos.orderlist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FilteringCollector(collector))
    }
}
