/*
 * Keeps a per-shop product list display preference in memory and in a per-shop SharedPreferences
 * file. load reads and parses the file once per shop and publishes the result into a shared state
 * flow; save normalizes, publishes and writes. current and updates only read that state, so they
 * return defaults or stay silent until load or save has run for the current shop.
 */
package com.selvero.xyxpos.pos.productdisplay

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * 商品列表展示偏好是本地共享偏好，不进入后端店铺配置。
 */
object ProductListDisplayPreferenceStore {
    private const val PREF_NAME = "pos_product_list_display_preference"
    private const val KEY_JSON = "display_preference_json"
    @Volatile
    private var memoryCache: ProductListDisplayPreference? = null
    @Volatile
    private var memoryCacheShopId: Long? = null
    /**
     * Starts with a null shop, so neither updates nor current matches it until a real shop is
     * published.
     */
    private val preferenceState = MutableStateFlow(
        ScopedPreferenceUpdate(
            shopId = null,
            preference = ProductListDisplayPreference(),
        ),
    )

    internal data class ScopedPreferenceUpdate(
        val shopId: Long?,
        val preference: ProductListDisplayPreference,
    )

    /**
     * Emits only entries for the given shop, so switching shops does not leak another shop's
     * preference to collectors.
     */
    internal fun updates(shopId: Long): Flow<ProductListDisplayPreference> =
        preferenceState
            .filter { update -> update.shopId?.equals(shopId) == true }
            .map { update -> update.preference }

    /** 返回当前共享偏好，不触发 Context 读取。 */
    fun current(): ProductListDisplayPreference {
        val shopId = ShopDataScope.currentShopIdOrNull()
        // Gives defaults rather than another shop's value when the state belongs to a different
        // shop.
        return preferenceState.value.takeIf { it.shopId != null && it.shopId == shopId }?.preference
            ?: ProductListDisplayPreference()
    }

    fun load(context: Context): ProductListDisplayPreference {
        val shopId = ShopDataScope.requireCurrentShopId()
        // Skips the disk read when this shop's preference is already published.
        preferenceState.value.takeIf { it.shopId == shopId }?.preference?.let { return it }
        val sharedPreferences = sharedPreferences(context, shopId)
        val loaded = parsePreference(sharedPreferences.getString(KEY_JSON, null))
        memoryCache = loaded
        memoryCacheShopId = shopId
        preferenceState.value = ScopedPreferenceUpdate(shopId = shopId, preference = loaded)
        return loaded
    }

    fun save(
        context: Context,
        preference: ProductListDisplayPreference,
    ) {
        val shopId = ShopDataScope.requireCurrentShopId()
        val normalized = preference.normalized()
        memoryCache = normalized
        memoryCacheShopId = shopId
        // Publishes before the write, which apply() performs asynchronously, so readers see the
        // new value at once.
        preferenceState.value = ScopedPreferenceUpdate(shopId = shopId, preference = normalized)
        sharedPreferences(context, shopId).edit().putString(KEY_JSON, normalized.toJsonString()).apply()
    }

    private fun parsePreference(rawJson: String?): ProductListDisplayPreference =
        runCatching {
            if (rawJson.isNullOrBlank()) {
                ProductListDisplayPreference()
            } else {
                JSONObject(rawJson).let { json ->
                    ProductListDisplayPreference(
                        columns = json.optInt("columns", 5),
                        showImage = json.optBoolean("showImage", true),
                    ).normalized()
                }
            }
        }.getOrDefault(ProductListDisplayPreference())

    private fun sharedPreferences(
        context: Context,
        shopId: Long,
    ): SharedPreferences =
        CorePreferenceStorage.preferences(context, "${PREF_NAME}_$shopId")

    private fun ProductListDisplayPreference.toJsonString(): String =
        JSONObject()
            .put("columns", columns)
            .put("showImage", showImage)
            .toString()

    private fun ProductListDisplayPreference.normalized(): ProductListDisplayPreference =
        copy(columns = columns.coerceIn(1, 8))
}
