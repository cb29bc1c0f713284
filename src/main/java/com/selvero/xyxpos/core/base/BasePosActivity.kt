package com.selvero.xyxpos.core.base

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage

@Composable
private fun DefaultTopBarLeadingContent(
    logoText: String,
    logoUrl: String,
    brandName: String,
    cardName: String,
    onLogoClick: (() -> Unit)?,
) {
    // IntrinsicSize.Min bounds the row's height to what its children need, so the logo's
    // fillMaxHeight gets a finite height to fill.
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(IntrinsicSize.Min),
    ) {
        // fillMaxHeight comes before aspectRatio, so the logo's diameter follows the row height
        // set by the text column.
        Box(
            modifier = Modifier
                .fillMaxHeight() // Let it fill the parent's height
                .aspectRatio(1f) // Force it to be a square (width equals height)
                .clip(CircleShape)
                .background(Color(0xFFF7F3EC))
                .then(
                    // Only apply clickable if the callback is provided
                    if (onLogoClick != null) Modifier.clickable(onClick = onLogoClick) else Modifier
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The image fills the whole circle, so TopStart has no visible effect on it; the
            // fallback text centers itself.
            CoreRemoteAvatarImage(
                imageUrl = logoUrl,
                modifier = Modifier.fillMaxSize(),
                fallback = {
                    Text(
                        text = logoText,
                        color = Color(0xFFB14818),
                        fontSize = 36.ssp(),
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.align(Alignment.Center),
                    )
                },
            )
        }

        // This column is the tallest child, so its text sizes and spacing decide the row height
        // and the logo size.
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.sdp()),
        ) {
            Text(
                text = brandName,
                color = Color.White,
                fontSize = 42.ssp(),
                fontWeight = FontWeight.Bold,
            )
            // The transparent Surface only draws a rounded outline; its border width uses plain dp
            // while the other sizes use sdp.
            Surface(
                shape = RoundedCornerShape(4.sdp()),
                color = Color.Transparent,
                border = BorderStroke(1.dp, Color(0xE6FFFFFF)),
            ) {
                Text(
                    text = cardName,
                    color = Color.White,
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 4.sdp()),
                )
            }
        }
    }
}
