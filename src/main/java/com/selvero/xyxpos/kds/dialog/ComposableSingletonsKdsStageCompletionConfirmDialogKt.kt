/*
 * Provides a static preview of KdsStageCompletionConfirmDialog with no-op handlers. Also provides
 * the centered whole-order prep confirmation message as a reusable composable.
 */
package com.selvero.xyxpos.kds.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.component.KdsDesignTokens

/**
 * wholeOrderPrepCompletedMessage has a ColumnScope receiver, so it can only be called inside a
 * column scope. Its text comes from a string resource, and font size and line height are scaled
 * through ssp.
 */
internal object `ComposableSingletonsKdsStageCompletionConfirmDialogKt` {
    internal val stageCompletionConfirmDialogPreview: @Composable () -> Unit = {
        KdsStageCompletionConfirmDialog(
            onDismiss = {},
            onConfirm = {}
        )
    }
    // Centered confirmation message in the dialog body
    internal val wholeOrderPrepCompletedMessage: @Composable ColumnScope.() -> Unit = {
        val text = stringResource(R.string.kds_confirm_whole_order_prep_completed)
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            color = KdsDesignTokens.secondaryText,
            fontSize = 24.ssp(),
            textAlign = TextAlign.Center,
            lineHeight = 36.ssp(),
        )
    }
}
