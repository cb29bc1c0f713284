/*
 * Defaults mean loading has started, nothing has failed and no snapshot exists yet.
 */
package com.selvero.xyxpos.setting.bean

data class SettingContentLoadState(
    val hasSnapshot: Boolean = false,
    val loading: Boolean = true,
    val failed: Boolean = false
)
