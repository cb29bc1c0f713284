/*
 * Holds a preview lambda for one user card with a fixed avatar size and card spacing.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

// Preview content for a single user card.
object `ComposableSingletonsLoginUserCardKt` {
    /**
     * onClick is empty, so tapping the card has no effect.
     */
    internal val loginUserCardPreview: @Composable () -> Unit = {
        LoginUserCard(
            user = LoginUserUiState("Cashier", "C", Color(0xFFFFA756), Color(0xFFFF6A3D)),
            avatarSize = sdp(190),
            cardSpacing = sdp(24),
            onClick = {},
        )
    }
}
