/*
 * Presents a flow of availability states as a flow of bare availability values. Each collection
 * collects the source once, wrapping the downstream collector in ApiAvailabilityCollector to strip
 * every state down.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreApiAvailability
import com.selvero.xyxpos.core.network.CoreApiAvailabilityState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ApiAvailabilityFlow(
    private val source: Flow<CoreApiAvailabilityState>,
) : Flow<CoreApiAvailability> {
    override suspend fun collect(
        collector: FlowCollector<CoreApiAvailability>,
    ) {
        source.collect(ApiAvailabilityCollector(collector))
    }
}
