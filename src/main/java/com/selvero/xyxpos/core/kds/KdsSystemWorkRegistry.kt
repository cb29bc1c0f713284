/*
 * Keeps a per-shop list of kitchen display devices and their responsibilities in
 * SharedPreferences, with one preference file per shop id under the key "devices". Each method
 * first captures a ShopDataScope token, then opens the preferences for that token's shop. The
 * writing methods do their read-modify-write under one lock and run the final write inside
 * ShopDataScope.withUnchanged with the captured token. Reads also return through withUnchanged.
 * Parsing, encoding and merging are left to readKdsWorkRegistry, encodeKdsWorkDevices and
 * prepareKdsWorkRegistryUpsert.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

/**
 * 厨房屏职责注册表按当前店铺隔离，同一台厨房屏切换店铺后不会继承前店设备名单。
 */
object KdsSystemWorkRegistry {
    private const val PREF_NAME = "kds_system_work_registry"
    /**
     * One lock shared by every shop's file, so that removeDevice, upsertDevice and clear in this
     * process cannot interleave their read and write steps.
     */
    private val registryLock = Any()

    fun removeDevice(context: Context, sn: String) {
        val expectedScope = ShopDataScope.captureToken()
        // A blank sn throws IllegalArgumentException here, while upsertDevice returns silently; sn
        // is not trimmed, so only an exact match is removed.
        require(sn.isNotBlank())
        val preferences = registryPreferences(context, expectedScope.shopId)
        synchronized(registryLock) {
            val before = readKdsWorkRegistry(preferences, expectedScope.shopId)
            val kept = before.filterNot { it.sn == sn }
            // When no entry matches, nothing is written.
            if (kept.size == before.size) return
            val encoded = encodeKdsWorkDevices(kept)
            ShopDataScope.withUnchanged(expectedScope) {
                // commit writes synchronously, and check turns a failed write into an
                // IllegalStateException that names the sn and token.
                val committed = preferences.edit().putString("devices", encoded).commit()
                check(committed) { "撤销厨房职责保存失败 sn=$sn token=$expectedScope" }
            }
        }
    }

    fun upsertDevice(
        context: Context,
        sn: String,
        displayName: String,
        responsibilities: Set<KdsWorkResponsibility>,
        boundStallIds: Set<Long> = emptySet(),
        validateOrigin: () -> Unit = {}
    ) {
        val expectedScope = ShopDataScope.captureToken()
        val normalizedSn = sn.trim()
        if (normalizedSn.isBlank()) return
        val preferences = registryPreferences(context, expectedScope.shopId)
        synchronized(registryLock) {
            // Merging with the stored list is left to prepareKdsWorkRegistryUpsert; an empty
            // responsibilities set is stored as KdsWorkResponsibility.defaultSet().
            val payload = prepareKdsWorkRegistryUpsert(
                preferences,
                expectedScope.shopId,
                KdsWorkDevice(
                    shopId = expectedScope.shopId,
                    sn = normalizedSn,
                    displayName = displayName,
                    responsibilities = responsibilities.ifEmpty { KdsWorkResponsibility.defaultSet() },
                    boundStallIds = boundStallIds
                )
            )
            // The edit is prepared outside the scope check; if validateOrigin throws inside
            // withUnchanged, apply never runs and nothing is written.
            val edit = preferences.edit().putString("devices", payload)
            ShopDataScope.withUnchanged(expectedScope) {
                validateOrigin()
                edit.apply()
            }
        }
    }

    /**
     * For example, two devices holding {A} and {A, B} give kdsCount 2 and responsibilities {A, B}.
     */
    fun readSummary(context: Context): KdsSystemWorkSummary {
        val devices = readDevices(context)
        return KdsSystemWorkSummary(
            kdsCount = devices.size,
            responsibilities = devices.flatMap { it.responsibilities }.toSet()
        )
    }

    fun clear(context: Context) {
        val expectedScope = ShopDataScope.captureToken()
        val preferences = registryPreferences(context, expectedScope.shopId)
        synchronized(registryLock) {
            val edit = preferences.edit().remove("devices")
            ShopDataScope.withUnchanged(expectedScope) { edit.apply() }
        }
    }

    private fun readDevices(context: Context): List<KdsWorkDevice> {
        val expectedScope = ShopDataScope.captureToken()
        val preferences = registryPreferences(context, expectedScope.shopId)
        val devices = readKdsWorkRegistry(preferences, expectedScope.shopId)
        // The list is read before the scope check and is only returned through withUnchanged.
        return ShopDataScope.withUnchanged(expectedScope) { devices }
    }

    /**
     * For shop id 7, the file name is "kds_system_work_registry_7".
     */
    private fun registryPreferences(context: Context, shopId: Long): SharedPreferences =
        CorePreferenceStorage.preferences(context, "${PREF_NAME}_$shopId")
}
