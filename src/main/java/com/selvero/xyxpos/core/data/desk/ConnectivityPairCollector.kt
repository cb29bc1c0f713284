/*
 * Maps each connectivity state to a pair of a connected flag and the internet validation value,
 * for use by ConnectivityPairFlow.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreInternetValidation

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityPairCollector(
    private val collector: FlowCollector<Pair<Boolean, CoreInternetValidation>>,
) : FlowCollector<CoreConnectivityState> {
    override suspend fun emit(value: CoreConnectivityState) {
        // A null connected value counts as false, so the pair's first element is never null.
        collector.emit((value.connected == true) to value.internetValidation)
    }
}
