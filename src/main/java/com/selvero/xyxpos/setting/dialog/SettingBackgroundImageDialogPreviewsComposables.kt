/*
 * Holds two composable lambdas for setting-background dialogs. The first shows the file dialog,
 * and the second shows the dialog content with no current background or custom path, hasCustom
 * true, isSaving false, and five remembered no-op callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal val settingBackgroundFileDialogPreviewLambda = @Composable {
        val onDismiss = remember { {} }
        // This callback takes the chosen file's path.
        val onChooseFile = remember { { _: String -> } }
        // Arguments are positional here, so dismiss must stay first and the path callback second.
        com.selvero.xyxpos.setting.dialog.SettingBackgroundFileDialog(onDismiss, onChooseFile)
    }

internal val settingBackgroundImageDialogPreviewLambda = @Composable {
        val onDismiss = remember { {} }
        val onDefault = remember { {} }
        val onCustom = remember { {} }
        val onBrowse = remember { {} }
        val onApply = remember { {} }
        // Nothing selected and no custom image. Every callback is a remembered no-op.
        SettingBackgroundDialogContent(
            currentBackground = null,
            customPath = null,
            hasCustom = true,
            isSaving = false,
            onDismiss = onDismiss,
            onDefault = onDefault,
            onCustom = onCustom,
            onBrowse = onBrowse,
            onApply = onApply,
        )
    }
