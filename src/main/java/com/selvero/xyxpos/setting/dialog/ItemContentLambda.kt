/*
 * Renders one cell of a lazy grid of background presets: the grid passes an index, and the item
 * there becomes a BackgroundGalleryTile, selected when it equals selectedPreset.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset

private class ItemContentLambda(
    private val items: List<Any>,
    private val selectedPreset: AppBackgroundPreset,
    private val enabled: Boolean,
    private val onPreset: (AppBackgroundPreset) -> Unit
) : @Composable (androidx.compose.foundation.lazy.grid.LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope, index: Int) {
        // An item that is not an AppBackgroundPreset throws ClassCastException here.
        val preset = items[index] as AppBackgroundPreset
        // The click lambda is remembered per onPreset and preset, so recomposition keeps the same
        // instance.
        BackgroundGalleryTile(
            label = stringResource(id = preset.labelRes()),
            imagePath = null,
            preset = preset,
            selected = selectedPreset == preset,
            enabled = enabled,
            onClick = remember(onPreset, preset) { { onPreset(preset) } }
        )
    }
}
