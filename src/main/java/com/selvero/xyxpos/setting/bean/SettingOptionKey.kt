/*
 * Enumerates the selectable setting options, each carrying a permission code and, only for the
 * card background entries, an AppCardBackgroundLevel.
 */
package com.selvero.xyxpos.setting.bean

import com.selvero.xyxpos.core.ui.card.AppCardBackgroundLevel

/**
 * cardBackgroundLevel is internal and defaults to null, so it is set only on the three
 * CARD_BACKGROUND entries.
 */
enum class SettingOptionKey(
    val permissionCode: String?,
    internal val cardBackgroundLevel: AppCardBackgroundLevel? = null
) {
    /**
     * Font size options carry neither a permission code nor a background level.
     */
    FONT_SIZE_DEFAULT(permissionCode = null),
    FONT_SIZE_LARGE(permissionCode = null),
    FONT_SIZE_EXTRA_LARGE(permissionCode = null),
    CARD_BACKGROUND_DEFAULT(permissionCode = null, cardBackgroundLevel = AppCardBackgroundLevel.DEFAULT),
    CARD_BACKGROUND_DEEP(permissionCode = null, cardBackgroundLevel = AppCardBackgroundLevel.DEEP),
    CARD_BACKGROUND_DEEPEST(permissionCode = null, cardBackgroundLevel = AppCardBackgroundLevel.DEEPEST),
    /**
     * Every order source and table range option shares the pos_settings_business code.
     */
    ORDER_SOURCE_ALL(permissionCode = "pos_settings_business"),
    ORDER_SOURCE_KIOSK(permissionCode = "pos_settings_business"),
    ORDER_SOURCE_PAD(permissionCode = "pos_settings_business"),
    ORDER_SOURCE_MOBILE_QUICK_ORDER(permissionCode = "pos_settings_business"),
    ORDER_SOURCE_MOBILE_TABLE_ORDER(permissionCode = "pos_settings_business"),
    ORDER_SOURCE_THIRD_PARTY_DELIVERY(permissionCode = "pos_settings_business"),
    TABLE_RANGE_ALL(permissionCode = "pos_settings_business"),
    TABLE_RANGE_SELECTED_AREA_ONLY(permissionCode = "pos_settings_business")
}
