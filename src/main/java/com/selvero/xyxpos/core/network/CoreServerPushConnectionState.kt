/*
 * Snapshot of the two push channel flags; connected is true while either channel is up.
 */
package com.selvero.xyxpos.core.network

data class CoreServerPushConnectionState(
    val mqttConnected: Boolean = false,
    val aliPushConnected: Boolean = false,
    val changedAtMillis: Long = System.currentTimeMillis(),
) {
    val connected: Boolean
        get() = mqttConnected || aliPushConnected
}
