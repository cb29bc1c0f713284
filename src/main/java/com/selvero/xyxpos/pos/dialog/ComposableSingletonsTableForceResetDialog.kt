/*
 * Shows the table clear dialog in its force-reset form, resolving both strings from core resources
 * at composition time.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R

// Reuses the clear-table dialog with force-reset title and message.
internal val tableForceResetDialogPreview: @Composable (() -> Unit) = @Composable {
    // The message resource is formatted with the table name, so "A01" appears twice and must be
    // kept in step with tableName.
    TableClearConfirmDialog(
        tableName = "A01",
        onConfirm = ({
        }
        ),
        onDismiss = ({
        }
        ),
        title = (stringResource(R.string.core_force_reset_table)
                ),
        message = (stringResource(
            R.string.core_force_reset_table_confirm,
            "A01"
        )
                )
    )
}
