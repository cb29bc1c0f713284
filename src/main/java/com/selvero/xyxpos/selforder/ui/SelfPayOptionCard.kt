/*
 * Draws one self-pay option as a tappable card, with an image slot above an orange badge that
 * carries the option's title. The isPortrait flag picks between two sets of corner radii,
 * paddings, heights and font sizes, each passed through sdp or ssp, so one layout serves both
 * orientations. When option.enabled is false the card is drawn at 45% opacity and clickable is
 * switched off, so onClick never fires. Both previews wrap the card in OrderSystemTheme with a
 * designWidthDp equal to the preview's widthDp.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.rememberResourceImage
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.SelfOrderPreviewData
import com.selvero.xyxpos.selforder.bean.SelfPayOptionUiState

@Composable
fun SelfPayOptionCard(
    option: SelfPayOptionUiState,
    onClick: () -> Unit,
    isPortrait: Boolean = false,
    modifier: Modifier = Modifier
) {
    // The bitmap can be null. The image box at 80 still reserves its full height in that case, so
    // the badge stays in the same place.
    val imageBitmap = rememberResourceImage(option.imageResId, 4)
    // Each size below has a portrait and a landscape value. For example, the card corners are
    // sdp(30) in portrait and sdp(12) in landscape.
    val cardShape = RoundedCornerShape(sdp(if (isPortrait) 30 else 12))
    val badgeShape = RoundedCornerShape(sdp(if (isPortrait) 16 else 6))
    val cardMinHeight = sdp(if (isPortrait) 460 else 183)
    val horizontalPadding = sdp(if (isPortrait) 24 else 10)
    val topPadding = sdp(if (isPortrait) 56 else 22)
    val bottomPadding = sdp(if (isPortrait) 21 else 8)
    val borderWidth = sdp(1)
    val badgeBorderWidth = sdp(2)
    val badgeHeightMinDp = if (isPortrait) 90 else 36
    val titleFontSize = ssp(if (isPortrait) 36 else 14)
    // The line height equals the font size, so a two-line title takes twice the font size, for
    // example 2 × ssp(36) in portrait.
    val titleLineHeight = titleFontSize

    // The modifier order matters. Alpha dims the border and the badge too. Clip comes before
    // background so the fill keeps the rounded corners. Clickable comes before padding so the
    // padded edge is also tappable, and padding comes last so it insets only the children.
    Column(
        modifier = modifier
            .heightIn(min = cardMinHeight)
            .alpha(if (option.enabled) 1f else 0.45f)
            .clip(cardShape)
            .background(Color(0xFFFAFAFA))
            .border(
                width = borderWidth,
                color = Color(0xFFD9D9D9),
                shape = cardShape
            )
            .clickable(
                enabled = option.enabled,
                onClick = onClick
            )
            .padding(
                start = horizontalPadding,
                top = topPadding,
                end = horizontalPadding,
                bottom = bottomPadding
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(if (isPortrait) 252 else 101)),
            contentAlignment = Alignment.Center
        ) {
            // With no bitmap the box is left empty but keeps its fixed height.
            imageBitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(sdp(if (isPortrait) 252 else 101)),
                    contentScale = ContentScale.Fit
                )
            }
        }

        // This gap separates the image slot from the badge: sdp(41) in portrait and sdp(16) in
        // landscape.
        Spacer(modifier = Modifier.height(sdp(if (isPortrait) 41 else 16)))

        // The badge has only a minimum height, so a two-line title can make it taller. It is
        // clipped to badgeShape before its orange fill and white border are drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = sdp(badgeHeightMinDp))
                .clip(badgeShape)
                .background(Color(0xFFFF5C00))
                .border(
                    width = badgeBorderWidth,
                    color = Color.White,
                    shape = badgeShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // The title is limited to two lines to match the badge's growth.
            CoreActionButtonText(
                text = option.title.resolve(),
                color = Color.White,
                fontSize = titleFontSize,
                lineHeight = titleLineHeight,
                fontWeight = FontWeight.Bold,
                maxLines = 2
            )
        }
    }
}

@Preview(
    name = "SelfPayOptionCard-竖版",
    widthDp = 430,
    heightDp = 932,
    showBackground = true,
    backgroundColor = 0xFFF3F4F6
)
@Composable
private fun SelfPayOptionCardPortraitPreview() {
    OrderSystemTheme(designWidthDp = 430f) {
        SelfPayOptionCard(
            option = SelfOrderPreviewData.payOptions[0],
            isPortrait = true,
            onClick = {}
        )
    }
}

@Preview(
    name = "SelfPayOptionCard-横版",
    widthDp = 1280,
    heightDp = 800,
    showBackground = true,
    backgroundColor = 0xFFD3D3D3
)
@Composable
private fun SelfPayOptionCardLandscapePreview() {
    // The landscape preview leaves out isPortrait, so it uses the default false.
    OrderSystemTheme(designWidthDp = 1280f) {
        SelfPayOptionCard(
            option = SelfOrderPreviewData.payOptions[0],
            onClick = {}
        )
    }
}
