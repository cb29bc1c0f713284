/*
 * Builds a reminder dialog preview in two layers. reminderDialogPreviewContent calls
 * KdsReminderDialogContent with a fixed two-item state and empty dismiss and clear handlers.
 * reminderDialogPreview places that same content lambda inside BaseDialog, so the content can be
 * drawn alone or framed.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.kds.bean.KdsReminderDialogUiState
import com.selvero.xyxpos.kds.bean.KdsReminderEventType
import com.selvero.xyxpos.kds.bean.KdsReminderItemUiState

/**
 * The sample list covers two KdsReminderEventType values with distinct recordIds, and loading is
 * false. The ADD_DISH item leaves out dishName, so it depends on that parameter's default in
 * KdsReminderItemUiState.
 */
internal object `ComposableSingletonsKdsReminderDialogKt` {
    // Reminder list content shown inside the preview dialog
    internal val reminderDialogPreviewContent: @Composable () -> Unit = {
        KdsReminderDialogContent(
            state = KdsReminderDialogUiState(
                loading = false,
                items = listOf(
                    KdsReminderItemUiState(
                        recordId = "preview_1",
                        type = KdsReminderEventType.URGE_DISH,
                        tableName = "A01",
                        dishName = "\u9178\u83dc\u9c7c",
                        createdTimeText = "2026-08-12 10:30:00",
                    ),
                    KdsReminderItemUiState(
                        recordId = "preview_2",
                        type = KdsReminderEventType.ADD_DISH,
                        tableName = "A06",
                        createdTimeText = "2026-08-12 10:28:16",
                    ),
                ),
            ),
            onDismiss = {},
            onClear = {},
        )
    }
    /**
     * The content is passed by reference, not rebuilt, so any change to
     * reminderDialogPreviewContent shows up here too. BaseDialogConfig caps the width at 720 and
     * sets a plain white ColorBackground. onDismiss is empty, so the preview dialog cannot be
     * closed.
     */
    internal val reminderDialogPreview: @Composable () -> Unit = {
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(
                maxWidthDp = 720.0f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            ),
            content = reminderDialogPreviewContent
        )
    }
}
