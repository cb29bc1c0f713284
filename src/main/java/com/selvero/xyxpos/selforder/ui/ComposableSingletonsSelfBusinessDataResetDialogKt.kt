/*
 * Provides shared composable lambdas for previewing the business data reset dialog. The outer
 * preview lambda hosts the content lambda inside a Dialog. A separate lambda draws the reset title
 * as bold red text from a string resource.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

/**
 * SelfBusinessDataResetDialog.kt 内的 lambda 静态化。
 */
internal object ComposableSingletonsSelfBusinessDataResetDialogKt {
    /**
     * Turning off usePlatformDefaultWidth lets the content size itself instead of taking the
     * platform's default dialog width.
     */
    val businessDataResetDialogPreview: @Composable () -> Unit = {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
            content = businessDataResetDialogPreviewContent,
        )
    }

    /**
     * Previews the content with failed set to false and no-op dismiss and confirm callbacks.
     */
    val businessDataResetDialogPreviewContent: @Composable () -> Unit = {
        SelfBusinessDataResetDialogContent(
            failed = false,
            onDismiss = {},
            onConfirm = {},
        )
    }

    val resetStoreDataTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.self_reset_store_data),
            color = Color(0xFFD92D20),
            fontSize = ssp(20),
            fontWeight = FontWeight.Bold,
        )
    }
}
