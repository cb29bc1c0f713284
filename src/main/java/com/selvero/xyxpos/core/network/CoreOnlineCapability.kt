package com.selvero.xyxpos.core.network

import java.net.InetAddress
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Whether the backend may be used under the current connectivity.
 */
object CoreOnlineCapability {

    /**
     * Known to be online with internet not ruled out; a loopback backend host ([host], by default
     * the configured backend's) is always usable.
     */
    fun canUseBackend(
        state: CoreConnectivityState = CoreConnectivityMonitor.state.value,
        host: String? = backendHost(),
    ): Boolean = state.canAttemptInternet || (host != null && isLoopback(host))

    /**
     * An attempt is refused only when the device is known to be offline; a loopback host ([host], by
     * default the configured backend's) is always reachable.
     */
    fun canAttemptBackend(
        state: CoreConnectivityState = CoreConnectivityMonitor.state.value,
        host: String? = backendHost(),
    ): Boolean = state.connected != false || (host != null && isLoopback(host))

    private fun backendHost(): String? = runCatching { CoreNetwork.currentBaseUrl().toHttpUrlOrNull()?.host }.getOrNull()

    internal fun isLoopback(host: String): Boolean =
        host.equals("localhost", ignoreCase = true) ||
            (host.firstOrNull()?.let { it.isDigit() || it == '[' || it == ':' } == true &&
                runCatching { InetAddress.getByName(host.trim('[', ']')).isLoopbackAddress }.getOrDefault(false))
}
