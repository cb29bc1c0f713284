package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the outcome of backend requests: any HTTP answer makes the backend AVAILABLE, a failed
 * connect or a timeout makes it UNAVAILABLE.
 */
object CoreApiAvailabilityMonitor {
    private val _state = MutableStateFlow(CoreApiAvailabilityState())
    val state: StateFlow<CoreApiAvailabilityState> = _state.asStateFlow()

    internal fun report(availability: CoreApiAvailability) {
        synchronized(this) {
            // An unchanged value keeps the time of the last real change.
            if (_state.value.availability == availability) return
            _state.value = CoreApiAvailabilityState(availability)
        }
    }
}
