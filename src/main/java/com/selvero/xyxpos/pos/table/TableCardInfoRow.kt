/*
 * Lays out one horizontal row of a table card: a leading icon, then either caller-supplied content
 * or a styled title, then an optional badge and trailing image. All sizes go through the sdp and
 * ssp scaling helpers.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * When content is given, title and titleColor are not drawn, though titleColor still serves as the
 * default badgeColor. The transparent default badgeBackground shows the badge text with no visible
 * pill.
 */
@Composable
internal fun TableCardInfoRow(
    iconPainter: Painter,
    title: String = "",
    titleColor: Color,
    content: (@Composable () -> Unit)? = null,
    badge: String? = null,
    badgeColor: Color = titleColor,
    badgeBackground: Color = Color.Transparent,
    iconRes: Int? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = iconPainter,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 0.dp, top = 0.dp, end = sdp(15), bottom = 0.dp)
                .then(Modifier.size(width = sdp(16), height = sdp(20))),
        )
        if (content != null) {
            content()
        } else {
            Text(
                text = title,
                color = titleColor,
                fontSize = ssp(20),
                fontWeight = FontWeight.Medium,
                lineHeight = ssp(24),
            )
        }
        // The weighted spacer takes all leftover width and pushes the badge and image to the row's
        // end. It is added only when one of them exists.
        if (badge != null || iconRes != null) {
            Spacer(Modifier.weight(1f))
        }
        badge?.let {
            // The clip comes before the background, so the fill follows the rounded corners. The
            // padding comes after it, so it falls inside the fill.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(sdp(10)))
                    .background(color = badgeBackground)
                    .padding(horizontal = sdp(12), vertical = sdp(5)),
            ) {
                Text(
                    text = it,
                    color = badgeColor,
                    fontSize = ssp(16),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = ssp(20),
                )
            }
        }
        // The resource id is loaded with painterResource. When both are set, the image sits right
        // of the badge.
        iconRes?.let {
            Image(
                painter = painterResource(it),
                contentDescription = null,
                modifier = Modifier.size(width = sdp(48), height = sdp(32)),
            )
        }
    }
}
