/*
 * Keeps, for each shop, a JSON map from device SN to the other shop that device was seen in,
 * stored under the shop id key in a dedicated preference file. observe updates one entry and
 * reports whether it changed. foreignSns lists SNs owned by another shop. Both read the map under
 * one lock, and a write is applied only while the scope token is still unchanged.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import org.json.JSONObject

/** 只记录明确的“设备已迁移到其他店”事实。 */
object CoreDeviceShopOwnershipStore {
    private val ownershipLock = Any()

    fun observe(
        context: Context,
        token: ShopDataScopeToken,
        sn: String,
        observedShopId: Long,
        validateBeforePublish: () -> Unit = {},
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        require(observedShopId > 0L && sn.isNotBlank())
        val preferences = CorePreferenceStorage.preferences(
            context = context,
            name = CoreSyncEnvironment.preferencesName("device_shop_ownership"),
        )
        val key = shopId.toString()
        preferences.getString(key, null)
        return synchronized(ownershipLock) {
            // The scope is checked again after acquiring the lock, because it may change while
            // waiting for it.
            ShopDataScope.requireUnchanged(token)
            val rawMap = preferences.getString(key, "{}").orEmpty()
            val map = parse(rawMap, shopId)
            val previous = map.optLong(sn, 0L)
            // Observing the device in its own shop clears the entry, so the map only holds foreign
            // shops. For example, with shopId 5, an observation of 5 removes the SN and an
            // observation of 9 stores 9.
            if (observedShopId == shopId) map.remove(sn) else map.put(sn, observedShopId)
            // Repeating the same foreign shop, or clearing an absent entry, leaves the value
            // unchanged, so it returns false without writing.
            if (previous == map.optLong(sn, 0L)) false else {
                val editor: SharedPreferences.Editor = preferences.edit().putString(key, map.toString())
                // apply runs only if the token still holds and validateBeforePublish does not
                // throw.
                ShopDataScope.withUnchanged(token) {
                    validateBeforePublish()
                    editor.apply()
                    true
                }
            }
        }
    }

    /** 返回已明确归属其他店的 SN。 */
    fun foreignSns(context: Context, shopId: Long): Set<String> {
        require(shopId > 0L)
        val preferences = CorePreferenceStorage.preferences(
            context = context,
            name = CoreSyncEnvironment.preferencesName("device_shop_ownership"),
        )
        val key = shopId.toString()
        preferences.getString(key, null)
        return synchronized(ownershipLock) {
            val map = parse(preferences.getString(key, "{}").orEmpty(), shopId)
            map.keys().asSequence().filter { map.optLong(it) > 0L && map.optLong(it) != shopId }.toSet()
        }
    }

    private fun parse(raw: String, shopId: Long): JSONObject {
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            CoreLogger.e(
                "DeviceShopCleanup",
                "设备归属缓存读取失败 shopId=$shopId body=$raw",
                e,
            )
            // Corrupt stored JSON is logged and rethrown, so callers fail instead of treating the
            // map as empty.
            throw e
        }
    }
}
