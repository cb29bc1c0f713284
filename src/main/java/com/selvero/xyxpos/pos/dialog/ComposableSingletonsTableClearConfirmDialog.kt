/*
 * Renders TableClearConfirmDialog for table A01 with no-op callbacks, leaving title and message at
 * their defaults.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

internal val tableClearConfirmDialogPreview: @Composable (() -> Unit) = @Composable {
    TableClearConfirmDialog(
        tableName = "A01",
        onConfirm = ({
        }
        ),
        onDismiss = ({
        }
        )
    )
}
