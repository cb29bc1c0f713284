/*
 * Collects device details for the settings about screen into one SettingAboutDeviceInfoUiState,
 * with read as the single entry point. Each reader tries its sources in a fixed order and wraps
 * platform calls in runCatching. Each candidate MAC must pass isUsableMacAddress before it is
 * accepted. Every field ends in toDisplayValue, so missing data shows as one shared placeholder.
 * The object keeps no mutable state between calls.
 */
package com.selvero.xyxpos.setting

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build

import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.bean.SettingAboutDeviceInfoUiState

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object SettingAboutDeviceInfoProvider {

    private const val EMPTY_VALUE = "--"
    private const val ETHERNET_INTERFACE_PREFIX = "eth"
    private const val WLAN_INTERFACE_PREFIX = "wlan"
    private const val WLAN_MAC_PATH = "/sys/class/net/wlan0/address"
    private const val BLUETOOTH_MAC_PATH = "/sys/class/bluetooth/hci0/address"
    /**
     * Matches exactly six colon-separated uppercase hex pairs, which is why isUsableMacAddress
     * uppercases before matching.
     */
    private val MAC_ADDRESS_REGEX = "^[0-9A-F]{2}(:[0-9A-F]{2}){5}$".toRegex()
    /**
     * These well-formed addresses are still rejected by isUsableMacAddress.
     */
    private val INVALID_MAC_ADDRESSES = setOf("00:00:00:00:00:00", "02:00:00:00:00:00")

    fun read(
        context: Context
    ): SettingAboutDeviceInfoUiState {
        return SettingAboutDeviceInfoUiState(
            model = Build.MODEL.toDisplayValue(),
            serialNumber = readSerialNumber(context),
            wlanMacAddress = readWlanMacAddress(context),
            bluetoothMacAddress = readBluetoothMacAddress(context),
            ipAddress = readIpAddress(),
            appVersion = readAppVersion(context),
            firmwareVersion = readFirmwareVersion()
        )
    }

    private fun readSerialNumber(
        context: Context
    ): String {
        val cachedSerialNumber = DeviceIdentifierUtils.cachedDeviceSn()
        // The cached identifier wins, and getDeviceSn is called only when the cache returns a
        // blank string.
        return cachedSerialNumber.ifBlank {
            DeviceIdentifierUtils.getDeviceSn(context)
        }.toDisplayValue()
    }

    private fun readWlanMacAddress(
        context: Context
    ): String {
        // Takes the first wlan-prefixed interface whose hardware address formats to a usable MAC.
        // A null or throwing hardwareAddress just skips that interface.
        val interfaceMacAddress = networkInterfaces()
            .asSequence()
            .filter { networkInterface ->
                networkInterface.name.startsWith(WLAN_INTERFACE_PREFIX)
            }
            .mapNotNull { networkInterface ->
                runCatching {
                    networkInterface.hardwareAddress?.toMacAddress()
                }.getOrNull()
            }
            .firstOrNull { macAddress ->
                macAddress.isUsableMacAddress()
            }
        // This is evaluated before the elvis chain, so WifiManager is queried even when an
        // interface address was already found.
        val managerMacAddress = readWifiManagerMacAddress(context)
        // The sysfs file is only consulted when neither interface nor WifiManager gave an address
        return (interfaceMacAddress ?: managerMacAddress ?: readMacAddressFile(WLAN_MAC_PATH)).toDisplayValue()
    }

    private fun readWifiManagerMacAddress(
        context: Context
    ): String? {
        // A thrown exception, a missing service or a failed cast all yield null, and a returned
        // address must still pass isUsableMacAddress.
        return runCatching {
            context.applicationContext
                .getSystemService(Context.WIFI_SERVICE)
                ?.let { it as? WifiManager }
                ?.connectionInfo
                ?.macAddress
        }.getOrNull()?.takeIf { macAddress ->
            macAddress.isUsableMacAddress()
        }
    }

    private fun readBluetoothMacAddress(
        context: Context
    ): String {
        val adapterMacAddress = runCatching {
            // Without Bluetooth connect permission the adapter is never touched, and the sysfs
            // file becomes the only source.
            if (!CorePermissionManager.canConnectBluetooth(context)) {
                return@runCatching null
            }
            // A null adapter also falls through to the sysfs file.
            BluetoothAdapter.getDefaultAdapter()?.address
        }.getOrNull()?.takeIf { macAddress ->
            macAddress.isUsableMacAddress()
        }
        return (adapterMacAddress ?: readMacAddressFile(BLUETOOTH_MAC_PATH)).toDisplayValue()
    }

    private fun readIpAddress(): String {
        // Lists IPv4 addresses of up, non-loopback interfaces, WLAN first, then Ethernet, then the
        // rest. sortedBy is stable, so equal priorities keep enumeration order. For example, one
        // address on wlan0 and two on eth0 give "w / e1 / e2". distinct drops an address seen
        // twice, and no match gives the placeholder.
        return networkInterfaces()
            .asSequence()
            .filter { networkInterface ->
                runCatching { networkInterface.isUp && !networkInterface.isLoopback }.getOrDefault(false)
            }
            .sortedBy { networkInterface ->
                networkInterfacePriority(networkInterface)
            }
            .flatMap { networkInterface ->
                Collections.list(networkInterface.inetAddresses).asSequence()
            }
            .filterIsInstance<Inet4Address>()
            .filterNot { inetAddress ->
                inetAddress.isLoopbackAddress
            }
            .mapNotNull { inetAddress ->
                inetAddress.hostAddress?.trim()
            }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
            .joinToString(separator = " / ")
            .toDisplayValue()
    }

    private fun readAppVersion(
        context: Context
    ): String {
        val versionInfo = runCatching {
            // API 33 adds the PackageInfoFlags overload, and flags of zero request only basic
            // package fields.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // longVersionCode needs API 28, so older releases widen the int versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
            "${packageInfo.versionName.orEmpty().trim()}.$versionCode"
        }.getOrNull()
        return versionInfo.toDisplayValue()
    }

    private fun readFirmwareVersion(): String {
        // Takes the first non-blank value among the display string, the incremental build and the
        // release.
        return Build.DISPLAY.ifBlank { Build.VERSION.INCREMENTAL }
            .ifBlank { Build.VERSION.RELEASE }
            .toDisplayValue()
    }

    /**
     * getNetworkInterfaces may return null or throw SocketException, and both become an empty
     * list, so callers see no candidates.
     */
    private fun networkInterfaces() = runCatching {
        NetworkInterface.getNetworkInterfaces()
            ?.let(Collections::list)
            .orEmpty()
    }.getOrDefault(emptyList())

    // Lower value sorts first: WLAN, then Ethernet, then everything else
    private fun networkInterfacePriority(
        networkInterface: NetworkInterface
    ): Int {
        val interfaceName = networkInterface.name.lowercase(Locale.US)
        return when {
            interfaceName.startsWith(WLAN_INTERFACE_PREFIX) -> 0
            interfaceName.startsWith(ETHERNET_INTERFACE_PREFIX) -> 1
            else -> 2
        }
    }

    /**
     * A missing or unreadable file or an unusable value returns null. Otherwise the value comes
     * back trimmed and uppercased.
     */
    private fun readMacAddressFile(path: String): String? {
        return runCatching {
            File(path).readText().trim().uppercase(Locale.US)
        }.getOrNull()?.takeIf { macAddress ->
            macAddress.isUsableMacAddress()
        }
    }

    private fun ByteArray.toMacAddress(): String {
        // Masking turns a signed byte such as -1 into 255, so it prints FF rather than a
        // sign-extended FFFFFFFF.
        return joinToString(separator = ":") { byte ->
            "%02X".format(Locale.US, byte.toInt() and 0xFF)
        }
    }

    private fun String.isUsableMacAddress(): Boolean {
        // The check runs on a trimmed, uppercased copy, so " aa:bb:cc:dd:ee:ff " passes while the
        // receiver itself is left unchanged.
        val normalizedMacAddress = trim().uppercase(Locale.US)
        return normalizedMacAddress.matches(MAC_ADDRESS_REGEX) &&
            normalizedMacAddress !in INVALID_MAC_ADDRESSES
    }

    private fun String?.toDisplayValue(): String {
        // Null, empty and whitespace-only inputs all map to EMPTY_VALUE, and anything else comes
        // back trimmed.
        return this?.trim()?.takeIf { it.isNotBlank() } ?: EMPTY_VALUE
    }
}
