/*
 * Presents connectivity states as connected and validation pairs. Each collection collects the
 * source and wraps the downstream collector in ConnectivityPairCollector, so nothing runs until
 * collected.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.network.CoreConnectivityState
import com.selvero.xyxpos.core.network.CoreInternetValidation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectivityPairFlow(
    private val source: Flow<CoreConnectivityState>,
) : Flow<Pair<Boolean, CoreInternetValidation>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Boolean, CoreInternetValidation>>,
    ) {
        source.collect(ConnectivityPairCollector(collector))
    }
}
