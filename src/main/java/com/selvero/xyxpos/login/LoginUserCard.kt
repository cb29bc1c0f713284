/*
 * Draws one tappable login tile: a circular gradient avatar showing a remote image or a text
 * fallback, with the user's name below it. The name's font size comes from a binary search that
 * measures the name until it fits in two lines at the avatar's width. The result is cached and
 * recomputed only when the width, name, size bounds or measurer change. Pressing the tile draws an
 * orange ring over the avatar in place of a ripple, driven by the interaction source that the
 * click handler reports presses to.
 */
package com.selvero.xyxpos.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

import kotlin.math.ceil
import kotlin.math.floor

@Composable
fun LoginUserCard(
    user: LoginUserUiState,
    avatarSize: Dp,
    cardSpacing: Dp,
    onClick: () -> Unit,
) {
    // The same source is passed to clickable below, so its press state can be read here; remember
    // keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val nameFontSize = rememberLoginUserNameFontSize(user.name, avatarSize)

    // The column is exactly avatarSize wide, matching the width the font search measures against,
    // so the chosen size fits the real layout.
    Column(
        modifier = Modifier
            .width(avatarSize)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.spacedBy(cardSpacing),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping before the background makes both the gradient and the image circular.
        Box(
            modifier = Modifier
                .size(avatarSize)
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(user.avatarStartColor, user.avatarEndColor)))
                .then(
                    if (isPressed) {
                        // Content is drawn first so the ring sits on top of the avatar image.
                        Modifier.drawWithContent {
                            drawContent()
                            // A radius of half the smaller side centres the 4dp stroke on the
                            // circle's edge; the earlier clip cuts off its outer half.
                            drawCircle(
                                color = Color(0xFFFF7A1A),
                                radius = size.minDimension / 2f,
                                style = Stroke(width = 4.dp.toPx()),
                            )
                        }
                    } else {
                        Modifier
                    },
                ),
        ) {
            // When the image is not shown, the fallback draws avatarText centred on the gradient.
            CoreRemoteAvatarImage(
                url = user.avatarUrl,
                modifier = Modifier.fillMaxSize(),
                fallback = {
                    Text(
                        text = user.avatarText,
                        color = Color.White,
                        fontSize = 54.ssp(),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.Center),
                    )
                },
            )
        }

        // The maxLines and ellipsis settings match the measurement, so a name that fit during the
        // search shows in full; a name too long even at the minimum size is cut with an ellipsis.
        Text(
            text = user.name,
            color = Color.White,
            fontSize = nameFontSize,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns the largest whole sp size from the minimum to the maximum at which userName fits in two
 * lines no wider than avatarSize.
 */
@Composable
private fun rememberLoginUserNameFontSize(
    userName: String,
    avatarSize: Dp,
): TextUnit {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val maxFontSize = 36.sspAtLeast(minSp = 8f)
    val minFontSize = 16.sspAtLeast(minSp = 8f)
    // At least 1px, so the measuring width stays positive even if avatarSize rounds to zero.
    val maxWidthPx = with(density) { avatarSize.roundToPx() }.coerceAtLeast(1)

    return remember(
        maxWidthPx,
        userName,
        maxFontSize,
        minFontSize,
        textMeasurer,
    ) {
        // Binary search for the largest font size that fits the name in two lines within the avatar width
        var low = ceil(minFontSize.value).toInt()
        // Raising high to low keeps the range non-empty, so at least one size is tried.
        var high = floor(maxFontSize.value).toInt().coerceAtLeast(low)
        // If every tried size overflows, the minimum size is returned.
        var bestFontSize = low

        while (low <= high) {
            // With low 16 and high 36, middle is 26; if 26 fits, low becomes 27 and the next try
            // is 31.
            val middle = (low + high) / 2
            val layout = textMeasurer.measure(
                text = AnnotatedString(userName),
                style = TextStyle(fontSize = middle.sp, fontWeight = FontWeight.Medium),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                softWrap = true,
                constraints = Constraints(maxWidth = maxWidthPx),
            )
            // Overflow in either direction means this size is too large, so only smaller sizes are
            // searched next.
            if (layout.didOverflowWidth || layout.didOverflowHeight) {
                high = middle - 1
            } else {
                bestFontSize = middle
                low = middle + 1
            }
        }

        // Only whole sp values are tried, so any fraction in the bounds is dropped.
        bestFontSize.sp
    }
}

/**
 * Shows one tile at 160dp inside the theme, with an empty avatarUrl.
 */
@Preview(name = "屏幕预览", group = "屏幕", showBackground = true)
@Composable
private fun LoginUserCardPreview() {
    OrderSystemTheme(1920f) {
        LoginUserCard(
            user = LoginUserUiState(
                name = "示例用户",
                avatarUrl = "",
                avatarText = "示",
                avatarStartColor = Color(0xFFFF7A1A),
                avatarEndColor = Color(0xFFFFB15C),
            ),
            avatarSize = 160.dp,
            cardSpacing = 12.dp,
            onClick = {},
        )
    }
}
