/*
 * Four fixed values naming which KDS pickup picker is meant.
 */
package com.selvero.xyxpos.setting.component

enum class KdsPickupPicker {
    RULE,
    LANGUAGE,
    LOCAL_VOICE_LANGUAGE,
    SCREENS
}
