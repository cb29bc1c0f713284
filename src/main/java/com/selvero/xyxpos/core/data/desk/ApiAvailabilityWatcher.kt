/*
 * Wraps the core availability monitor state in ApiAvailabilityFlow, drops consecutive repeated
 * values, and hands each changed availability to apiAvailabilityRefresh through collectIsolated.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.network.CoreApiAvailabilityMonitor
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun watchApiAvailability() {
    ApiAvailabilityFlow(CoreApiAvailabilityMonitor.state)
        .distinctUntilChanged()
        .collectIsolated { availability -> apiAvailabilityRefresh(availability) }
}
