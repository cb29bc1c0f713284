package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal val settingBackgroundFileDialogPreviewLambda = @Composable {
        val onDismiss = remember { {} }
        // This callback takes a String, unlike the parameterless onChooseFile passed to
        // SettingBackgroundDialogContent below.
        val onChooseFile = remember { { _: String -> } }
        com.selvero.xyxpos.setting.dialog.SettingBackgroundFileDialog(onDismiss, onChooseFile)
    }

internal val settingBackgroundImageDialogPreviewLambda = @Composable {
        val onDismiss = remember { {} }
        val onSelect = remember { {} }
        val onChooseFile = remember { {} }
        val onPreviewClick = remember { {} }
        val onDeleteClick = remember { {} }
        // Null tabs and selectedIndex with delete shown and gallery hidden. Every callback is a
        // remembered no-op.
        SettingBackgroundDialogContent(
            tabs = null,
            selectedIndex = null,
            showDelete = true,
            showGallery = false,
            onDismiss = onDismiss,
            onSelect = onSelect,
            onChooseFile = onChooseFile,
            onPreviewClick = onPreviewClick,
            onDeleteClick = onDeleteClick,
        )
    }
