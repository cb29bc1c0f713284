/*
 * Reads and writes one boolean flag in a preferences file keyed by the current shop id, so each
 * shop keeps its own setting.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

/** 保存当前店铺“接单语音提示”业务开关。 */
object OrderReceptionVoiceStore {
    /**
     * Defaults to enabled when nothing has been saved for this shop.
     */
    fun read(context: Context): Boolean = preferences(context).getBoolean(KEY_ENABLED, true)

    fun save(context: Context, enabled: Boolean) {
        preferences(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    private fun preferences(context: Context): SharedPreferences = CorePreferenceStorage.preferences(
        context,
        "setting_business_preferences_${ShopDataScope.requireCurrentShopId()}"
    )

    private const val KEY_ENABLED = "order_voice_prompt_enabled"
}
