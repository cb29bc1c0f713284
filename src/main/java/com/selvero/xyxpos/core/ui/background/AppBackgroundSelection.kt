/*
 * Snapshot of the background choice: readiness flag, image file path, preset.
 */
package com.selvero.xyxpos.core.ui.background

data class AppBackgroundSelection(
    val ready: Boolean = false,
    val imagePath: String? = null,
    val preset: AppBackgroundPreset? = null,
)
