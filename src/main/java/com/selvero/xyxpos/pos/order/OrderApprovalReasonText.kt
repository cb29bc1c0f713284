/*
 * Shows a rejection reason through a formatted string resource. It substitutes "--" when the
 * reason is null or blank after trimming, and uses a fixed color and scaled text size.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

@Composable
fun OrderApprovalReasonText(
    reason: String?,
    modifier: Modifier = Modifier,
) {
    Text(
        text = stringResource(
            R.string.pos_order_rejection_reason_format,
            reason?.trim()?.takeIf { it.isNotBlank() } ?: "--",
        ),
        modifier = modifier,
        color = Color(0xFF8A909B),
        fontSize = ssp(20),
        lineHeight = ssp(28),
    )
}
