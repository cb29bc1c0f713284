/*
 * Reads and writes the business settings: the order sources kept for the current shop and the
 * order voice prompt flag. read loads the stored sources, maps them to option keys, drops
 * unsupported ones and normalizes them. save normalizes first, then maps back before writing. Both
 * call ShopDataScope.requireCurrentShopId, so a current shop must be set before either is used.
 */
package com.selvero.xyxpos.setting

import android.content.Context
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.speech.OrderReceptionVoiceStore
import com.selvero.xyxpos.setting.bean.SettingOptionKey

object SettingBusinessPreferenceStore {
    /**
     * THIRD_PARTY_DELIVERY has a key but is not in this set, so it is dropped on both read and
     * save.
     */
    private val supportedOrderSourceOptions = setOf(
        SettingOptionKey.ORDER_SOURCE_ALL,
        SettingOptionKey.ORDER_SOURCE_KIOSK,
        SettingOptionKey.ORDER_SOURCE_PAD,
        SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER,
        SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER
    )

    fun read(context: Context): SettingBusinessPreferences {
        val shopId = ShopDataScope.requireCurrentShopId()
        // linkedSetOf keeps the stored order of the sources through the mapping and filtering
        // below.
        val sources = OrderReceiveSourcePreferenceStore.read(
            context = context,
            shopId = shopId
        ).sources.mapTo(linkedSetOf()) { it.toSettingOptionKey() }
        // Example: stored {KIOSK, THIRD_PARTY_DELIVERY} reads as {KIOSK}; stored
        // {THIRD_PARTY_DELIVERY} filters to empty and becomes {ALL}.
        return SettingBusinessPreferences(
            orderSourceOptions = normalizeOrderSourceOptions(
                sources.filterTo(linkedSetOf()) { it in supportedOrderSourceOptions }
                    .ifEmpty { setOf(SettingOptionKey.ORDER_SOURCE_ALL) }
            ),
            orderVoicePromptEnabled = OrderReceptionVoiceStore.read(context)
        )
    }

    fun save(
        context: Context,
        preferences: SettingBusinessPreferences
    ) {
        OrderReceiveSourcePreferenceStore.save(
            context = context,
            shopId = ShopDataScope.requireCurrentShopId(),
            sources = normalizeOrderSourceOptions(preferences.orderSourceOptions)
                .mapTo(linkedSetOf()) { it.toOrderReceiveSource() }
        )
        // The voice flag is saved without a shop id, unlike the sources above.
        OrderReceptionVoiceStore.save(
            context = context,
            enabled = preferences.orderVoicePromptEnabled
        )
    }

    // Selecting ALL, or nothing supported, collapses to ALL alone.
    private fun normalizeOrderSourceOptions(
        options: Set<SettingOptionKey>
    ): Set<SettingOptionKey> {
        val supportedOptions = options.filterTo(linkedSetOf()) { option ->
            option in supportedOrderSourceOptions
        }
        // Example: {PAD, ALL} gives {ALL}, while {PAD, KIOSK} is returned as it is, in its order.
        return if (
            SettingOptionKey.ORDER_SOURCE_ALL in supportedOptions ||
            supportedOptions.isEmpty()
        ) {
            setOf(SettingOptionKey.ORDER_SOURCE_ALL)
        } else {
            supportedOptions
        }
    }
}
