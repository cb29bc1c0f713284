/*
 * Previews the pay empty state centered inside a full-width box padded by sdp(24).
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp

@Composable
@Preview
private fun EmptyStatePreview() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(sdp(24)),
        contentAlignment = Alignment.Center,
    ) {
        // Only the non-failed input with a null message is shown here, and the retry and back
        // callbacks do nothing.
        SelfPayEmptyState(
            failed = false,
            message = null,
            onRetryClick = { },
            onBackClick = { },
        )
    }
}
