/*
 * Lists the three tones a setting status can show.
 */
package com.selvero.xyxpos.setting.bean

enum class SettingStatusTone {
    NORMAL,
    SUCCESS,
    WARNING
}
