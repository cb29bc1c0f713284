/*
 * Keeps the login screen's fallback avatar initials as a single lambda held in an object, so each
 * composition that uses it reuses the same instance instead of building a new one.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.ssp

// Fallback avatar content showing the "LP" initials centred in the avatar box.
object `ComposableSingletonsLoginActivityKt` {
    /**
     * Only callable as content of a Box, because align comes from the BoxScope receiver.
     */
    internal val loginFallbackAvatarInitials: @Composable BoxScope.() -> Unit = {
        Text(
            text = "LP",
            color = Color(0xFFB14818),
            fontSize = ssp(22),
            fontWeight = FontWeight.ExtraBold,
            modifier = Modifier.align(Alignment.Center),
        )
    }
}
