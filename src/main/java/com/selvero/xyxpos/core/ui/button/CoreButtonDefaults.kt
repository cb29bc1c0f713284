/*
 * Supplies button inner padding, keeping the sizes as plain Float values and turning them into
 * PaddingValues through sdp() only when a composable call asks for them.
 */
package com.selvero.xyxpos.core.ui.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.adapt.sdp

object CoreButtonDefaults {
    private const val ButtonHorizontalPaddingDp = 24f
    private const val ButtonVerticalPaddingDp = 8f
    /**
     * Text buttons use half the regular horizontal padding but share the vertical value.
     */
    private const val TextButtonHorizontalPaddingDp = 12f

    /**
     * For example, contentPadding(vertical = 4f) gives 24f horizontal and 4f vertical, each passed
     * through sdp().
     */
    @Composable
    fun contentPadding(
        horizontal: Float = ButtonHorizontalPaddingDp,
        vertical: Float = ButtonVerticalPaddingDp
    ): PaddingValues {
        return PaddingValues(
            horizontal = horizontal.sdp(),
            vertical = vertical.sdp()
        )
    }

    /**
     * Takes no arguments, so text button padding is always 12f by 8f before sdp().
     */
    @Composable
    fun textContentPadding(): PaddingValues {
        return PaddingValues(
            horizontal = TextButtonHorizontalPaddingDp.sdp(),
            vertical = ButtonVerticalPaddingDp.sdp()
        )
    }
}
