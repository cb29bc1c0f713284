/*
 * Shows a device serial number two ways, as a Code 128 barcode and as a bold "SN:" label, inside a
 * white rounded card with a shadow and a thin orange border. A line of localized instruction text
 * sits below the card. The single deviceSn string feeds both the barcode generator and the label,
 * so the two always show the same value. If no barcode image comes back, the card keeps an empty
 * fixed-size slot, so its layout does not shift. A preview renders the panel inside
 * OrderSystemTheme on a 1920x1080 canvas.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.barcode.rememberCode128ImageBitmap
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

@Composable
fun ActivationInactivePanel(
    deviceSn: String,
    modifier: Modifier = Modifier,
) {
    // Pixel size of the generated bitmap. It matches the 640x80 sdp slot it is drawn into, so the
    // image keeps its aspect ratio when scaled.
    val barcodeWidthPx = 640
    val barcodeHeightPx = 80
    // The result is nullable and is checked before drawing.
    val barcodeImage = rememberCode128ImageBitmap(
        content = deviceSn,
        width = barcodeWidthPx,
        height = barcodeHeightPx,
    )
    // One shape object serves the shadow, the Surface clip and the border, so all three share the
    // same 12.sdp corner radius.
    val panelShape = RoundedCornerShape(12.sdp())
    // The 80.sdp spacing separates the card from the instruction box, and the 800.sdp width caps
    // both.
    Column(
        modifier = modifier.width(800.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(80.sdp()),
    ) {
        // Fixed 220.sdp height. The inner column centres its content vertically, so a missing
        // barcode leaves the label centred in the card.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.sdp())
                .shadow(
                    elevation = 8.sdp(),
                    shape = panelShape,
                    ambientColor = Color(0x1B000000),
                    spotColor = Color(0x1B000000),
                ),
            shape = panelShape,
            color = Color.White,
            border = BorderStroke(1.sdp(), Color(0xC2FF5C00)),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 36.sdp(), vertical = 24.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Fixed-size box that reserves the barcode's space even when barcodeImage is null.
                Box(
                    modifier = Modifier
                        .width(640.sdp())
                        .height(80.sdp()),
                    contentAlignment = Alignment.Center,
                ) {
                    if (barcodeImage != null) {
                        // FilterQuality.None samples the nearest pixel when the bitmap is scaled
                        // to sdp, which keeps bar edges sharp instead of blurred.
                        Image(
                            bitmap = barcodeImage,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(80.sdp()),
                            filterQuality = FilterQuality.None,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.sdp()))
                // maxLines = 1 keeps a long serial on one line, so it cannot grow past the card's
                // fixed height.
                Text(
                    text = "SN: $deviceSn",
                    color = Color(0xFFFF5C00),
                    fontSize = 36.ssp(),
                    fontWeight = FontWeight.Bold,
                    fontFamily = ActivationSerialNumberFontFamily,
                    maxLines = 1,
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            // Sits outside the white Surface, so the translucent white text is drawn over whatever
            // lies behind the column. lineHeight equals fontSize, so wrapped lines stay tight.
            Text(
                text = stringResource(R.string.activation_inactive_instruction),
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xCCFFFFFF),
                fontSize = 30.ssp(),
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = 30.ssp(),
            )
        }
    }
}

/**
 * At dpi 160, one dp equals one pixel, so the canvas is exactly 1920x1080 pixels.
 */
@Preview(
    name = "State 1",
    widthDp = 1920,
    heightDp = 1080,
    device = "spec:width=1920dp,height=1080dp,dpi=160",
)
@Composable
private fun ActivationInactivePanelPreview() {
    // The design width passed here matches the preview width.
    OrderSystemTheme(designWidthDp = 1920f) {
        ActivationInactivePanel(deviceSn = "ABCD1234SN")
    }
}
