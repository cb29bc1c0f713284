/*
 * Draws a white, rounded, shadowed card with a spinning progress indicator beside a localized
 * processing label. Every size passes through sdp() from the core adapt package. The caller places
 * the card only through the modifier, since nothing else is exposed.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun KdsActionProgress(modifier: Modifier = Modifier) {
    // The caller's modifier is applied to this Surface alone, so it positions and sizes the whole
    // card while the inner padding stays fixed.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.sdp()),
        color = Color.White,
        shadowElevation = 4.sdp(),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 14.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the indicator is indeterminate and keeps spinning
            // until the card leaves composition.
            CircularProgressIndicator(
                modifier = Modifier.size(24.sdp()),
                strokeWidth = 2.5.sdp(),
            )
            Spacer(Modifier.width(12.sdp()))
            // The label comes from the core module's string resources, not this module's.
            Text(text = stringResource(com.selvero.xyxpos.core.R.string.core_common_processing), style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Preview only: renders the card inside OrderSystemTheme on a 360 by 320 canvas.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 320)
@Composable
private fun KdsActionProgressPreview() {
    OrderSystemTheme {
        KdsActionProgress()
    }
}
