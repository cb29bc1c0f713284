/*
 * Reads and saves a per-shop auto-print-order flag, which defaults to false, in a preferences file
 * named after the shop id. The plain overloads use the current shop id at call time. The token
 * overloads use the token's shop id and call ShopDataScope.requireUnchanged around the point where
 * the preferences are obtained.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

object KdsPrinterSettingsStore {
    private fun preferences(
        context: Context
    ): SharedPreferences {
        // The shop id is looked up on every call, so calls made after a shop switch use the new
        // shop's file.
        val shopId = ShopDataScope.requireCurrentShopId()
        return CorePreferenceStorage.preferences(context, "kds_printer_settings_$shopId")
    }

    fun autoPrintOrder(context: Context): Boolean =
        preferences(context).getBoolean("auto_print_order", false)

    fun saveAutoPrintOrder(context: Context, enabled: Boolean) {
        preferences(context)
            .edit()
            .putBoolean("auto_print_order", enabled)
            .apply()
    }

    fun autoPrintOrder(
        context: Context,
        token: ShopDataScopeToken,
    ): Boolean {
        ShopDataScope.requireUnchanged(token)
        val enabled = CorePreferenceStorage.preferences(context, "kds_printer_settings_${token.shopId}")
            .getBoolean("auto_print_order", false)
        // Checked again so a shop switch during the read is not reported as this shop's value.
        ShopDataScope.requireUnchanged(token)
        return enabled
    }

    fun saveAutoPrintOrder(
        context: Context,
        enabled: Boolean,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val preferences = CorePreferenceStorage.preferences(context, "kds_printer_settings_${token.shopId}")
        // Checked again after the preferences are obtained, so the write goes ahead only when both
        // checks pass for this token.
        ShopDataScope.requireUnchanged(token)
        // apply updates the in-memory value at once and writes to disk in the background.
        preferences
            .edit()
            .putBoolean("auto_print_order", enabled)
            .apply()
    }
}
