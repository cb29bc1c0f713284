/*
 * Holds a preview lambda that draws the staff identity card for one sample user, with padding
 * around it.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp

// Preview content for the staff identity card shown in dialogs.
object `ComposableSingletonsStaffDialogIdentityCardKt` {
    /**
     * Padding goes in through the card's modifier parameter, the only layout this preview adds.
     */
    internal val staffDialogIdentityCardPreview: @Composable () -> Unit = {
        StaffDialogIdentityCard(
            user = LoginUserUiState("周微微", "周微", Color(0xFFF6C4B0), Color(0xFF7F5447)),
            modifier = Modifier.padding(sdp(24)),
        )
    }
}
