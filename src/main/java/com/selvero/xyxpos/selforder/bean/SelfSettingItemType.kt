/*
 * Enumerates the kinds of self-order settings entries; each SelfSettingItemUiState carries one as
 * its type.
 */
package com.selvero.xyxpos.selforder.bean

enum class SelfSettingItemType {
    LANGUAGE,
    NETWORK,
    BLUETOOTH,
    BRIGHTNESS,
    VOLUME,
    TIME,
    TARIFF_CONFIG,
    PRINTER,
    AUTO_CLOSE_TIME,
    HUMAN_SENSOR,
    SCREEN_WAKE,
    REBOOT,
    VERSION,
    DMS,
}
