/*
 * Lays out a centered member-card scan prompt: a fixed-width block with title and subtitle, a
 * scanner illustration, then a footer hint, with equal gaps between them. All dimensions go
 * through sdp() and font sizes through ssp(), and each text is a CoreAutoSizeText given a max and
 * a min font size. The function takes only strings and holds no state or callbacks.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R

@Composable
fun OpenDeskMemberScanPanel(
    title: String,
    subtitle: String,
    footer: String
) {
    // The outer column fills the available area and centers its children on both axes, with 24
    // scaled units of padding on every side.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.sdp(), vertical = 24.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The title and subtitle share this 440-unit column, so their centered lines line up with
        // each other and with the footer below.
        Column(
            modifier = Modifier.width(440.sdp()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // minLines and maxLines are both 2, which fixes the title at two lines; text past that
            // is clipped rather than ellipsized.
            CoreAutoSizeText(
                text = title,
                modifier = Modifier.width(440.sdp()),
                color = Color(0xFF364153),
                maxFontSize = 20.ssp(),
                minFontSize = 16.sspAtLeast(8f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                minLines = 2,
                maxLines = 2,
                overflow = TextOverflow.Clip,
                style = TextStyle(lineHeight = 32.ssp())
            )
            // Unlike the title, the subtitle may take one line and grow to two, so the height of
            // this block varies with its text.
            CoreAutoSizeText(
                text = subtitle,
                modifier = Modifier.width(440.sdp()),
                color = Color(0xFF364153),
                maxFontSize = 20.ssp(),
                minFontSize = 16.sspAtLeast(8f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                minLines = 1,
                maxLines = 2,
                overflow = TextOverflow.Clip,
                style = TextStyle(lineHeight = 32.ssp())
            )
        }

        // A 32-unit gap sits both above and below the image, keeping it evenly spaced between the
        // text blocks.
        Spacer(modifier = Modifier.height(32.sdp()))

        // The image is decorative, so contentDescription is null; Fit scales it to fit inside a
        // 224-unit square without cropping.
        Image(
            painter = painterResource(R.drawable.open_desk_member_scanner),
            contentDescription = null,
            modifier = Modifier.size(224.sdp()),
            contentScale = ContentScale.Fit
        )

        Spacer(modifier = Modifier.height(32.sdp()))

        // The footer is a lighter gray with a smaller 18-to-14 size range, default weight and no
        // fixed lineHeight, and it can take up to two lines.
        CoreAutoSizeText(
            text = footer,
            modifier = Modifier.width(440.sdp()),
            color = Color(0xFF6A7282),
            maxFontSize = 18.ssp(),
            minFontSize = 14.sspAtLeast(8f),
            textAlign = TextAlign.Center,
            minLines = 1,
            maxLines = 2,
            overflow = TextOverflow.Clip
        )
    }
}

/**
 * The preview renders at 846 by 449 dp on a light background inside the app theme.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF5F6FB, widthDp = 846, heightDp = 449)
@Composable
private fun PreviewOpenDeskMemberScanPanel() {
    OrderSystemTheme {
        // The sample footer contains an explicit newline, which fills both of its allowed lines.
        OpenDeskMemberScanPanel(
            title = "Please scan the card with member/cashier",
            subtitle = "The card will last for 10 seconds",
            footer = "Scan to open a table/scan to pay the bill\nYou can use the scanner to collect money from the member's card"
        )
    }
}
