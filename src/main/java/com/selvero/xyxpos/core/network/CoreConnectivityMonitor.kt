/*
 * Builds a CoreConnectivityState from ConnectivityManager, WifiManager and the network interfaces,
 * and publishes it through a StateFlow. start registers a default-network callback and an RSSI
 * broadcast receiver, both of which call refresh, and then reads once; the started flag makes
 * later calls return at once. refreshConnection reads the state and replaces the published value
 * only when something other than changedAtMillis differs, so subscribers see no new value for a
 * timestamp alone.
 */
package com.selvero.xyxpos.core.network

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.log.CoreLogger
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Publishes the device's connectivity. [start] registers for system network and Wi-Fi signal
 * changes once per process; [refresh] reads the current state again at any time.
 */
object CoreConnectivityMonitor {
    private const val TAG = "CoreConnectivity"
    /**
     * Bucket count given to calculateSignalLevel; its results 0 to 4 are folded into four
     * CoreWifiSignalLevel values.
     */
    private const val SIGNAL_LEVELS = 5

    private val _state = MutableStateFlow(CoreConnectivityState())
    val state: StateFlow<CoreConnectivityState> = _state.asStateFlow()

    @Volatile
    private var started = false

    fun start(context: Context) {
        val appContext = context.applicationContext
        // The flag is claimed under the lock so two concurrent starts cannot both register; the
        // registration itself runs outside the lock.
        synchronized(this) {
            if (started) return
            started = true
        }
        val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java)
        try {
            connectivityManager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = refresh(appContext)
                override fun onLost(network: Network) = refresh(appContext)
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = refresh(appContext)
                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = refresh(appContext)
            })
        } catch (error: RuntimeException) {
            // A failed callback registration is only logged; the Wi-Fi receiver is still
            // registered below, so RSSI changes keep driving refresh.
            CoreLogger.e(TAG, "network callback registration failed", error)
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to it, while system broadcasts such
        // as RSSI_CHANGED still arrive.
        ContextCompat.registerReceiver(
            appContext,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = refresh(appContext)
            },
            IntentFilter(WifiManager.RSSI_CHANGED_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // First read, so the state is filled without waiting for a callback.
        refresh(appContext)
    }

    fun refresh(context: Context) {
        refreshConnection(context)
    }

    /** Reads and publishes the current state; null when connectivity cannot be read. */
    fun refreshConnection(context: Context): CoreConnectivityState? {
        val appContext = context.applicationContext
        val next = try {
            read(appContext)
        } catch (error: RuntimeException) {
            CoreLogger.e(TAG, "connectivity read failed", error)
            return null
        } ?: return null
        synchronized(this) {
            val current = _state.value
            // changedAtMillis keeps the time of the last real change.
            if (current.copy(changedAtMillis = next.changedAtMillis) != next) {
                _state.value = next
            }
        }
        // This may be the earlier, equal state rather than next.
        return _state.value
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    private fun read(context: Context): CoreConnectivityState? {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = connectivityManager.activeNetwork
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        val networkInfo = connectivityManager.activeNetworkInfo
        // A network counts as connected when it has capabilities or the legacy NetworkInfo reports
        // it connected; with no active network the transport is NONE.
        val connected = network != null && (capabilities != null || networkInfo?.isConnected == true)
        val transport = when {
            !connected -> CoreNetworkTransport.NONE
            // Ethernet is checked before Wi-Fi, so a network that reports both transports is
            // ETHERNET.
            capabilities != null -> when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> CoreNetworkTransport.ETHERNET
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CoreNetworkTransport.WIFI
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CoreNetworkTransport.CELLULAR
                else -> CoreNetworkTransport.OTHER
            }
            else -> when (networkInfo?.type) {
                // This legacy mapping is used only when capabilities are null but NetworkInfo
                // reports the network connected.
                ConnectivityManager.TYPE_ETHERNET -> CoreNetworkTransport.ETHERNET
                ConnectivityManager.TYPE_WIFI -> CoreNetworkTransport.WIFI
                ConnectivityManager.TYPE_MOBILE -> CoreNetworkTransport.CELLULAR
                else -> CoreNetworkTransport.OTHER
            }
        }
        // VALIDATED takes precedence; a network without the INTERNET capability is UNAVAILABLE;
        // one with INTERNET that is not yet validated, or one without capabilities, stays UNKNOWN.
        val internetValidation = when {
            !connected || capabilities == null -> CoreInternetValidation.UNKNOWN
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> CoreInternetValidation.VALIDATED
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) -> CoreInternetValidation.UNAVAILABLE
            else -> CoreInternetValidation.UNKNOWN
        }
        // Interfaces are read even when disconnected, and lanAddresses is published either way,
        // but localIpv4Address stays empty unless connected. An address whose interface transport
        // matches the active transport is preferred, else the first one found; with eth0 and wlan0
        // both up and transport WIFI, the wlan0 address is chosen.
        val lanAddresses = readLanAddresses()
        return CoreConnectivityState(
            connected = connected,
            transport = transport,
            internetValidation = internetValidation,
            wifiSignalLevel = if (transport == CoreNetworkTransport.WIFI) readWifiSignalLevel(context) else null,
            localIpv4Address = (lanAddresses.firstOrNull { it.transport == transport } ?: lanAddresses.firstOrNull())
                ?.address
                .orEmpty()
                .takeIf { connected }
                .orEmpty(),
            lanAddresses = lanAddresses,
        )
    }

    @Suppress("DEPRECATION")
    private fun readWifiSignalLevel(context: Context): CoreWifiSignalLevel = try {
        val rssi = context.getSystemService(WifiManager::class.java)?.connectionInfo?.rssi
        // A missing reading, or one at or below WIFI_RSSI_INVALID, gives UNKNOWN instead of a
        // level.
        if (rssi == null || rssi <= WIFI_RSSI_INVALID) {
            CoreWifiSignalLevel.UNKNOWN
        } else {
            // With five levels, 0 maps to VERY_WEAK, 1 to WEAK, 2 and 3 to GOOD, and 4 to STRONG.
            when (WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS)) {
                0 -> CoreWifiSignalLevel.VERY_WEAK
                1 -> CoreWifiSignalLevel.WEAK
                2, 3 -> CoreWifiSignalLevel.GOOD
                else -> CoreWifiSignalLevel.STRONG
            }
        }
    } catch (error: SecurityException) {
        // A missing permission for connection info gives UNKNOWN rather than failing the whole
        // read.
        CoreWifiSignalLevel.UNKNOWN
    }

    /** IPv4 addresses of the interfaces that are up, named by their transport. */
    private fun readLanAddresses(): List<CoreLanAddress> = try {
        // A null enumeration gives an empty list; interfaces that are down, loopback or virtual
        // are skipped.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { networkInterface ->
                val transport = when {
                    // The transport comes from the interface name prefix; any other name is OTHER.
                    networkInterface.name.startsWith("eth") -> CoreNetworkTransport.ETHERNET
                    networkInterface.name.startsWith("wlan") -> CoreNetworkTransport.WIFI
                    else -> CoreNetworkTransport.OTHER
                }
                // Only IPv4 addresses that are neither loopback nor link-local are kept, so
                // 169.254.x.x addresses are left out.
                networkInterface.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }
                    .map { CoreLanAddress(it.hostAddress.orEmpty(), transport) }
            }
    } catch (error: Exception) {
        // Any failure gives an empty list, so read still publishes a state.
        CoreLogger.w(TAG, "network interface read failed", error)
        emptyList()
    }

    private const val WIFI_RSSI_INVALID = -127
}
