/*
 * Adapts a downstream collector of availability values so it can receive full availability states,
 * passing on only each state's availability field.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreApiAvailability
import com.selvero.xyxpos.core.network.CoreApiAvailabilityState

import kotlinx.coroutines.flow.FlowCollector

internal class ApiAvailabilityCollector(
    private val collector: FlowCollector<CoreApiAvailability>,
) : FlowCollector<CoreApiAvailabilityState> {
    override suspend fun emit(value: CoreApiAvailabilityState) {
        collector.emit(value.availability)
    }
}
