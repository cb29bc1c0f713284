/*
 * Compose previews of the background dialogs at a 1280x800 landscape size, each wrapped in
 * OrderSystemTheme with no-op callbacks, plus a sample list of storage roots.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Two sample directory entries, one internal and one external storage root, each using its path as
 * its display name.
 */
val previewBackgroundStorageEntries = listOf(
    CoreLocalImageEntry(
        path = "/storage/emulated/0",
        name = "/storage/emulated/0",
        directory = true,
        storageKind = CoreLocalImageStorageKind.INTERNAL
    ),
    CoreLocalImageEntry(
        path = "/storage/USB",
        name = "/storage/USB",
        directory = true,
        storageKind = CoreLocalImageStorageKind.EXTERNAL
    )
)

/**
 * The file dialog in preview mode, which lists previewBackgroundStorageEntries, at a 1280x800
 * landscape size.
 */
@Preview(name = "Select Image", showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun SettingBackgroundImageDialogPreview() {
    OrderSystemTheme {
        SettingBackgroundFileDialog(
            onDismiss = {},
            onSelected = {}
        )
    }
}

/**
 * The background dialog with nothing saving and no custom image.
 */
@Preview(name = "Select Image File", showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun SettingBackgroundFileDialogPreview() {
    OrderSystemTheme {
        // Shows the state where a custom image path exists but no current background is set and no
        // save is running.
        SettingBackgroundDialogContent(
            currentBackground = null,
            customPath = "/storage/emulated/0/xyx_pos/background.jpg",
            hasCustom = true,
            isSaving = false,
            onDismiss = {},
            onDefault = {},
            onCustom = {},
            onBrowse = {},
            onApply = {}
        )
    }
}
