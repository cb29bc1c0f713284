/*
 * Holds one composable lambda, kept in an object property so the same instance is reused, that
 * shows the localized pickup display minutes label.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp

@Suppress("ObjectPropertyName")
object ComposableSingletonsPickupScreenSettingsDialogKt {
    /**
     * 取餐展示分钟数的说明文字。
     */
    internal val pickupDisplayMinutesLabel =
        @Composable {
            // A line height of 30 over a font size of 20 gives 1.5 line spacing.
            Text(
                text = stringResource(R.string.pickup_display_minutes),
                fontSize = ssp(20),
                lineHeight = ssp(30),
            )
        }
}
