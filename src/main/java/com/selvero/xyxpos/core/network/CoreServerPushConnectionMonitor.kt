/*
 * Holds the process-wide push connection state as a StateFlow for observers. Each update method
 * changes one flag while locked on this object, so concurrent updates of the two flags don't
 * overwrite each other. The timestamp is set only when a flag actually flips.
 */
package com.selvero.xyxpos.core.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object CoreServerPushConnectionMonitor {
    private val _state = MutableStateFlow(CoreServerPushConnectionState())
    val state: StateFlow<CoreServerPushConnectionState> = _state.asStateFlow()

    fun updateMqttConnected(connected: Boolean) {
        synchronized(this) {
            val current = _state.value
            // The early return keeps a repeated report from emitting a new value or moving
            // changedAtMillis.
            if (current.mqttConnected == connected) return
            _state.value = current.copy(
                mqttConnected = connected,
                changedAtMillis = System.currentTimeMillis(),
            )
        }
    }

    fun updateAliPushConnected(connected: Boolean) {
        synchronized(this) {
            val current = _state.value
            if (current.aliPushConnected == connected) return
            _state.value = current.copy(
                aliPushConnected = connected,
                changedAtMillis = System.currentTimeMillis(),
            )
        }
    }
}
