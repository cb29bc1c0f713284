/*
 * Shows a staff member's identity as a rounded card with one row: a circular avatar on the left
 * and the name on the right. The avatar circle is painted with a two-stop linear gradient from the
 * user's start color to end color. The remote image is drawn over the gradient at full size, and
 * the user's avatar text is passed as its fallback content. The name takes all the width that is
 * left and is cut to one line with an ellipsis. A preview shows the card inside the app theme with
 * no avatar URL.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun StaffDialogIdentityCard(
    user: LoginUserUiState,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth is chained after the caller's modifier, so the card fills whatever width the
    // caller's modifier leaves it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.sdp),
        color = Color(0xFFFFF5EE)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.sdp, vertical = 16.sdp),
            horizontalArrangement = Arrangement.spacedBy(18.sdp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip comes before background, so the gradient is painted inside the circle; swapping
            // them would paint a square gradient behind the clipped image.
            Box(
                modifier = Modifier
                    .size(72.sdp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(user.avatarStartColor, user.avatarEndColor))),
                contentAlignment = Alignment.Center
            ) {
                CoreRemoteAvatarImage(
                    url = user.avatarUrl,
                    modifier = Modifier.fillMaxSize(),
                    fallback = {
                        Text(
                            text = user.avatarText,
                            modifier = Modifier.align(Alignment.Center),
                            fontSize = 24.ssp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White
                        )
                    }
                )
            }
            // weight(1f) gives the name only the width left after the 72 avatar, the 18 gap and
            // the 20-per-side padding, so a long name ends in an ellipsis instead of widening the
            // row.
            Text(
                text = user.name,
                modifier = Modifier.weight(1f),
                fontSize = 28.ssp,
                fontWeight = FontWeight.SemiBold,
                color = Color(0xFF111827),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Preview(showBackground = true, widthDp = 400, heightDp = 220)
@Composable
private fun StaffDialogIdentityCardPreview() {
    OrderSystemTheme {
        // A null avatarUrl previews the card with no remote image.
        StaffDialogIdentityCard(
            user = LoginUserUiState(
                name = "张三",
                avatarUrl = null,
                avatarStartColor = Color(0xFF2A2A2A),
                avatarEndColor = Color(0xFFF1C93B),
                avatarText = "张"
            )
        )
    }
}
