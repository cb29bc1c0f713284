/*
 * Previews OrderTopBarGuestButton with the guest count given as the text "2". The click handler is
 * a no-op.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.Composable

@Suppress("detekt.ComposableLambdaParameterPosition")
internal object `ComposableSingletonsOrderTopBarGuestButtonKt` {
    internal val guestButtonPreview: @Composable () -> Unit =
        { OrderTopBarGuestButton(guestCountText = "2", onClick = {}) }
}
