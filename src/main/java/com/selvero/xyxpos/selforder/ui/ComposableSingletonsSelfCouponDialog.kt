/*
 * Keeps Compose content lambdas for the coupon dialog as stored values: one draws its orange
 * heading text and one previews SelfCouponDialog with a no-op dismiss.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

internal object ComposableSingletonsSelfCouponDialog {
    /**
     * The string comes from the core module's resources, not selforder's, and padding 16 and font
     * size 26 are scaled through sdp and ssp.
     */
    internal val couponText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.core_common_coupon),
            modifier = Modifier.padding(vertical = sdp(16)),
            color = Color(0xFFFF5C00),
            fontSize = ssp(26),
        )
    }

    internal val couponDialogPreview: @Composable () -> Unit = {
        SelfCouponDialog(
            onDismiss = {},
        )
    }
}
