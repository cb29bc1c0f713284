/*
 * Holds one stored composable lambda that shows the localized retry string as text, at ssp(24)
 * font size and ssp(32) line height.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp

internal object ComposableSingletonsOrderDetailLoadPanelKt {
    /**
     * The RowScope receiver lets this be passed to any row-scoped content slot, such as a
     * button's.
     */
    val retryTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.core_common_retry),
            fontSize = ssp(24),
            lineHeight = ssp(32),
        )
    }
}
