package com.selvero.xyxpos.core.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The device serial number that identifies this device to the backend and to its peers.
 *
 * It is the hardware serial where the platform lets the app read it (Build.getSerial, then the
 * legacy Build.SERIAL). A device without a readable serial uses its ANDROID_ID instead. Every read
 * updates the cached value; a change (for example when a permission grant makes the hardware serial
 * readable) is reported to the listeners on the main thread.
 */
object DeviceIdentifierUtils {
    private const val TAG = "DeviceIdentifier"

    fun interface DeviceSnChangedListener {
        fun onDeviceSnChanged(oldSn: String, newSn: String)
    }

    private val listeners = CopyOnWriteArraySet<DeviceSnChangedListener>()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var cachedSn: String = ""

    @Volatile
    private var appContext: Context? = null

    /** Reads the serial now; blank when the device has none and no fallback is readable. */
    fun getDeviceSn(context: Context): String {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        val sn = readDeviceSn(applicationContext)
        if (sn.isNotBlank()) updateCachedSn(sn)
        return sn
    }

    /** The serial for a request that needs it now; blocks on the read like [getDeviceSn]. */
    fun awaitDeviceSn(context: Context): String = getDeviceSn(context).ifBlank { cachedSn }

    /** The last serial read, without reading again; blank before the first read. */
    fun cachedDeviceSn(): String = cachedSn

    /**
     * Records the serial of a trusted binding as this device's serial. It is taken only when it is
     * the serial this device reads itself; another value is refused and logged.
     */
    fun cacheEstablishedDeviceSn(sn: String) {
        val established = sn.trim()
        val context = appContext
        val own = context?.let(::readDeviceSn) ?: cachedSn
        if (established.isBlank() || established != own) {
            CoreLogger.w(TAG, "established sn refused established=$established own=$own")
            return
        }
        updateCachedSn(established)
    }

    /** Build.MODEL, or "POS" when the model is blank. */
    fun defaultDeviceDisplayName(): String = Build.MODEL?.trim().orEmpty().ifBlank { "POS" }

    fun addDeviceSnChangedListener(listener: DeviceSnChangedListener) {
        listeners += listener
    }

    fun removeDeviceSnChangedListener(listener: DeviceSnChangedListener) {
        listeners -= listener
    }

    private fun updateCachedSn(sn: String) {
        val old = synchronized(this) {
            val previous = cachedSn
            if (previous == sn) return
            cachedSn = sn
            previous
        }
        CoreLogger.i(TAG, "device sn changed old=$old new=$sn")
        mainHandler.post { listeners.forEach { it.onDeviceSnChanged(old, sn) } }
    }

    private fun readDeviceSn(context: Context): String =
        hardwareSerial() ?: androidIdSerial(context).orEmpty()

    @SuppressLint("MissingPermission", "HardwareIds")
    @Suppress("DEPRECATION")
    private fun hardwareSerial(): String? {
        val serial = try {
            Build.getSerial()
        } catch (error: SecurityException) {
            // Without the phone-state permission the legacy field is the only source.
            Build.SERIAL
        }
        return serial?.trim()?.takeIf { it.isNotEmpty() && !it.equals(Build.UNKNOWN, ignoreCase = true) }
    }

    @SuppressLint("HardwareIds")
    private fun androidIdSerial(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.uppercase(Locale.ROOT)
}
