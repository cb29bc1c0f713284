package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.storage.CoreLocalImageDirectoryLoadState
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * One internal and one external volume, so the previews show both storage kinds.
 */
val previewBackgroundStorageEntries = listOf(
    CoreLocalImageEntry(
        path = "/storage/emulated/0",
        name = "/storage/emulated/0",
        isAvailable = true,
        storageKind = CoreLocalImageStorageKind.INTERNAL
    ),
    CoreLocalImageEntry(
        path = "/storage/USB",
        name = "/storage/USB",
        isAvailable = true,
        storageKind = CoreLocalImageStorageKind.EXTERNAL
    )
)

/**
 * Loading state with nothing selected, at a 1280x800 landscape size.
 */
@Preview(name = "Select Image", showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun SettingBackgroundImageDialogPreview() {
    OrderSystemTheme {
        LocalImageSelectContent(
            selectedPath = null,
            storageEntries = previewBackgroundStorageEntries,
            directoryLoadState = CoreLocalImageDirectoryLoadState.Loading,
            onDismissRequest = {},
            onConfirm = {},
            onOpenDirectory = {},
            onPreviousStorage = {},
            onNextStorage = {},
            onSelectStorage = {}
        )
    }
}

/**
 * Loaded listing with one folder and one image; selectedPath equals the image entry's path, so the
 * preview has a selected file.
 */
@Preview(name = "Select Image File", showBackground = true, widthDp = 1280, heightDp = 800)
@Composable
private fun SettingBackgroundFileDialogPreview() {
    OrderSystemTheme {
        // Only the image entry gives a size and modification time; 365_000 bytes is about 356 KiB.
        LocalImageSelectContent(
            selectedPath = "/storage/emulated/0/xyx_pos/background.jpg",
            storageEntries = previewBackgroundStorageEntries,
            directoryLoadState = CoreLocalImageDirectoryLoadState.Loaded(
                rootPath = "/storage/emulated/0",
                currentPath = "/storage/emulated/0",
                entries = listOf(
                    CoreLocalImageEntry(
                        path = "/storage/emulated/0/xyx_pos",
                        name = "xyx_pos",
                        directory = true,
                        isImage = false
                    ),
                    CoreLocalImageEntry(
                        path = "/storage/emulated/0/xyx_pos/background.jpg",
                        label = "background.jpg",
                        isDirectory = false,
                        isImage = true,
                        sizeBytes = 365_000L,
                        lastModifiedMillis = 1_771_300_800_000L
                    )
                )
            ),
            onDismissRequest = {},
            onConfirm = {},
            onOpenDirectory = {},
            onPreviousStorage = {},
            onNextStorage = {},
            onSelectStorage = {}
        )
    }
}
