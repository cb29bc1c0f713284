/*
 * Wraps a Boolean collector, forwarding false values downstream and dropping every true value.
 */
package com.selvero.xyxpos.pos.member

import kotlinx.coroutines.flow.FlowCollector

internal class FalseFilterCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) downstream.emit(value)
    }
}
