/*
 * Builds the read-only general system summary shown in settings from the local device binding,
 * media volume, screen brightness, active network, a fixed environment label and the current app
 * language, each turned into display text. read calls each reader once and packs the results into
 * SettingGeneralSystemSummaryUiState, with no state kept between calls. The device readers parse
 * the local device-info JSON from OrderSyncBridge, accept it only if it matches the captured shop
 * token and this device's SN, and then may overlay live data from CoreDeviceRuntimeBridge. Most
 * system reads are wrapped in runCatching, so a failing service yields a fallback label instead of
 * an exception.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.setting.bean.SettingGeneralSystemSummaryUiState
import java.util.Locale
import kotlin.math.roundToInt

object SettingGeneralSystemInfoProvider {

    /**
     * deviceTypeResolved is set to true even when readDeviceSummary rejected the binding and
     * returned its default summary.
     */
    fun read(context: Context): SettingGeneralSystemSummaryUiState {
        val deviceSummary = readDeviceSummary(context)
        val soundValueText = readSoundValueText(context)
        val brightnessValueText = readBrightnessValueText(context)
        val networkValueText = readNetworkValueText(context)
        val networkEnvironmentValueText = readNetworkEnvironmentValueText()
        val languageValueText = readLanguageValueText(context)
        return SettingGeneralSystemSummaryUiState(
            soundValueText = soundValueText,
            brightnessValueText = brightnessValueText,
            networkValueText = networkValueText,
            networkEnvironmentValueText = networkEnvironmentValueText,
            languageValueText = languageValueText,
            deviceType = deviceSummary.type,
            deviceTypeResolved = true,
            isHost = deviceSummary.isHost,
            deviceTypeText = deviceSummary.typeText,
            deviceNameText = deviceSummary.nameText,
            deviceServiceStatusText = when (deviceSummary.online) {
                true -> context.getString(R.string.setting_online)
                false -> context.getString(R.string.setting_offline)
                // online is null when readDeviceSummary found no runtime device that passed its
                // checks, so that case reads as not configured rather than offline.
                null -> context.getString(com.selvero.xyxpos.core.R.string.core_common_not_configured)
            },
            deviceServiceOnline = deviceSummary.online
        )
    }

    /**
     * Falls back to a default DeviceSummary when the device JSON cannot be read or parsed, when no
     * shop token can be captured, or when the binding check fails.
     */
    private fun readDeviceSummary(context: Context): DeviceSummary {
        val localDeviceInfo = runCatching {
            JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
        }.getOrNull() ?: return DeviceSummary()
        val token = runCatching { ShopDataScope.captureToken() }.getOrNull() ?: return DeviceSummary()
        val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
        val snapshotSn = localDeviceInfo.getString("sn").orEmpty().trim()
        // The binding needs all of these to hold. bind must be true. id must be positive, and a
        // missing id counts as 0. deptId must equal the token's shopId. The cached local SN must
        // be non-blank, and the snapshot SN must match it exactly. The blank check rejects an
        // empty local SN before any comparison is made.
        val isBoundToCurrentShopAndDevice = localDeviceInfo.getBoolean("bind") == true &&
            (localDeviceInfo.getLong("id") ?: 0L) > 0L &&
            localDeviceInfo.getLong("deptId") == token.shopId &&
            localSn.isNotBlank() &&
            deviceSnMatchesExactly(snapshotSn, localSn)
        if (!isBoundToCurrentShopAndDevice) {
            return DeviceSummary()
        }
        val deviceType = BackendDeviceType.fromValue(localDeviceInfo.getString("type"))
        // The runtime device is kept only if its shop, binding generation and SN all agree with
        // the token and local SN. Otherwise it is null, so the name uses only the configured name,
        // online stays null and isHost comes from the JSON.
        val runtimeOnlineDevice = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()?.takeIf { device ->
            device.shopId == token.shopId &&
                device.bindingGeneration == token.generation &&
                device.sn.isNotBlank() &&
                deviceSnMatchesExactly(device.sn, localSn)
        }
        return DeviceSummary(
            type = deviceType,
            typeText = localDeviceInfo.getString("type").toDeviceTypeText(context),
            nameText = resolveDeviceDisplayName(
                context = context,
                configuredName = localDeviceInfo.getString("name").orEmpty().trim(),
                reportedName = runtimeOnlineDevice?.displayName,
                isLocal = true
            ),
            online = runtimeOnlineDevice?.isOnline,
            isHost = runtimeOnlineDevice?.isHost ?: localDeviceInfo.getBoolean("host")
        )
    }

    /**
     * Unlike readDeviceSummary, this makes no shop or SN binding check, so it returns whatever
     * type the local JSON holds, or null if the JSON cannot be parsed.
     */
    fun readDeviceType(): BackendDeviceType? {
        val localDeviceInfo = runCatching {
            JSON.parseObject(OrderSyncBridge.currentLocalDeviceInfoJson())
        }.getOrNull() ?: return null
        return BackendDeviceType.fromValue(localDeviceInfo.getString("type"))
    }

    /**
     * A null result from BackendDeviceType.fromValue, for example when the receiver string is
     * null, shows the not-configured text.
     */
    private fun String?.toDeviceTypeText(context: Context): String {
        return when (BackendDeviceType.fromValue(this)) {
            BackendDeviceType.SERVER -> context.getString(R.string.setting_device_type_waiter)
            BackendDeviceType.CASHIER -> context.getString(R.string.setting_device_type_cashier)
            BackendDeviceType.KDS -> context.getString(R.string.setting_device_type_kds)
            BackendDeviceType.AD -> context.getString(R.string.setting_device_type_ad)
            BackendDeviceType.SELF_SERVICE -> context.getString(R.string.setting_device_type_self_service)
            BackendDeviceType.DINING_QUEUE -> context.getString(com.selvero.xyxpos.core.R.string.device_purpose_dining_queue)
            null -> context.getString(com.selvero.xyxpos.core.R.string.core_common_not_configured)
        }
    }

    private fun readSoundValueText(context: Context): String {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return context.getString(R.string.setting_prompt_volume)
        val streamVolume = runCatching {
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }.getOrNull() ?: return context.getString(R.string.setting_prompt_volume)
        val maxVolume = runCatching {
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        }.getOrNull() ?: return context.getString(R.string.setting_prompt_volume)
        // maxVolume is raised to at least 1 to avoid dividing by zero. For example, volume 7 of 15
        // gives 46.67, which rounds to 47.
        val percent = ((streamVolume.toFloat() / maxVolume.coerceAtLeast(1).toFloat()) * 100f).roundToInt()
        return context.getString(R.string.setting_alert_volume_format, percent.coerceIn(0, 100))
    }

    private fun readBrightnessValueText(context: Context): String {
        val contentResolver = context.contentResolver
        val automatic = runCatching {
            Settings.System.getInt(
                contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        }.getOrNull()
        // If reading the brightness mode fails, automatic is null and the code falls through to
        // show the manual brightness value.
        if (automatic == true) {
            return context.getString(R.string.setting_brightness_automatic)
        }
        val brightness = runCatching {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        }.getOrNull() ?: return context.getString(R.string.setting_brightness)
        // Treats the stored brightness as a 0–255 value. For example, 128 gives 50.2, which rounds
        // to 50. coerceIn clamps out-of-range readings.
        val percent = ((brightness / 255f) * 100f).roundToInt()
        return context.getString(R.string.setting_brightness_format, percent.coerceIn(0, 100))
    }

    private fun readNetworkValueText(context: Context): String {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return context.getString(R.string.setting_not_connected)
        // Network text comes only from the capabilities-based path.
        return readNetworkValueTextModern(context, connectivityManager)
    }

    private fun readNetworkEnvironmentValueText(): String {
        // Each fixed value is normalized, blanks are dropped, and the rest are joined as "A / B".
        // If both are blank the result is "--".
        val normalizedEnvironment = listOf(
            normalizeBuildConfigValue("PROD"),
            normalizeBuildConfigValue("OUV")
        ).filter { it.isNotBlank() }.joinToString(" / ")
        return normalizedEnvironment.ifBlank { "--" }
    }

    private fun readLanguageValueText(context: Context): String {
        val currentLanguage = LanguageManager.getCurrentLanguage(context)
        return context.getString(
            R.string.setting_current_language_format,
            context.getString(currentLanguage.nativeLabelResId)
        )
    }

    /**
     * Uses the deprecated NetworkInfo API. A missing or disconnected active network reads as not
     * connected, and the connection type picks the label.
     */
    @Suppress("DEPRECATION")
    private fun readNetworkValueTextLegacy(
        context: Context,
        connectivityManager: ConnectivityManager
    ): String {
        val activeNetwork = runCatching { connectivityManager.activeNetworkInfo }.getOrNull()
            ?: return context.getString(R.string.setting_not_connected)
        if (!activeNetwork.isConnected) {
            return context.getString(R.string.setting_not_connected)
        }
        return when (activeNetwork.type) {
            ConnectivityManager.TYPE_WIFI -> readWifiDisplayText(context)
            ConnectivityManager.TYPE_MOBILE ->
                context.getString(R.string.setting_mobile_network_is_connected)
            ConnectivityManager.TYPE_ETHERNET ->
                context.getString(R.string.setting_ethernet_is_connected)
            else -> context.getString(R.string.setting_connected)
        }
    }

    private fun readNetworkValueTextModern(
        context: Context,
        connectivityManager: ConnectivityManager
    ): String {
        val network = runCatching { connectivityManager.activeNetwork }.getOrNull()
            ?: return context.getString(R.string.setting_not_connected)
        // Capabilities can be null for a network that has just gone away, which is reported as not
        // connected.
        val capabilities = runCatching { connectivityManager.getNetworkCapabilities(network) }.getOrNull()
            ?: return context.getString(R.string.setting_not_connected)
        // Transports are checked in this order: Wi-Fi, then Ethernet, then cellular. A network
        // that reports several transports shows the first one that matches.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> readWifiDisplayText(context)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ->
                context.getString(R.string.setting_ethernet_is_connected)
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                context.getString(R.string.setting_mobile_network_is_connected)
            else -> context.getString(R.string.setting_connected)
        }
    }

    @Suppress("DEPRECATION")
    private fun readWifiDisplayText(context: Context): String {
        // The Wi-Fi service is taken from the application context. If it is unavailable, or no
        // usable SSID can be read, a generic Wi-Fi connected label is shown.
        val wifiManager = context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return context.getString(R.string.setting_wi_fi_connected)
        val wifiSsid = runCatching { wifiManager.connectionInfo?.ssid }
            .getOrNull()
            ?.normalizeWifiSsid()
        return if (wifiSsid.isNullOrBlank()) {
            context.getString(R.string.setting_wi_fi_connected)
        } else {
            context.getString(R.string.setting_wi_fi_format, wifiSsid)
        }
    }

    private fun String.normalizeWifiSsid(): String? {
        // Strips the surrounding quotes Android puts on SSIDs, so "\"Cafe\"" becomes Cafe. A blank
        // result becomes null.
        val normalized = trim().removePrefix("\"").removeSuffix("\"").takeIf { it.isNotBlank() }
        // Android reports "<unknown ssid>" when it cannot give the real name. Mapping it to null
        // makes the caller show the generic Wi-Fi text.
        return normalized.takeUnless { it.equals("<unknown ssid>", ignoreCase = true) }
    }

    private fun normalizeBuildConfigValue(value: String): String {
        // Removes quotes, trims, uppercases using the US locale and turns hyphens into
        // underscores. For example, "\"prod-x\"" becomes PROD_X.
        return value.replace("\"", "").trim().uppercase(Locale.US).replace('-', '_')
    }
}
