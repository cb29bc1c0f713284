package com.selvero.xyxpos.core.network

import java.net.InetAddress

/**
 * Whether the backend may be used under the current connectivity.
 */
object CoreOnlineCapability {

    /** Known to be online with internet not ruled out. */
    fun canUseBackend(state: CoreConnectivityState = CoreConnectivityMonitor.state.value): Boolean =
        state.canAttemptInternet

    /**
     * An attempt is refused only when the device is known to be offline; a loopback host is always
     * reachable.
     */
    fun canAttemptBackend(
        state: CoreConnectivityState = CoreConnectivityMonitor.state.value,
        host: String? = null,
    ): Boolean = state.connected != false || (host != null && isLoopback(host))

    private fun isLoopback(host: String): Boolean =
        host.equals("localhost", ignoreCase = true) ||
            (host.firstOrNull()?.let { it.isDigit() || it == '[' || it == ':' } == true &&
                runCatching { InetAddress.getByName(host.trim('[', ']')).isLoopbackAddress }.getOrDefault(false))
}
