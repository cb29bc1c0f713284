/*
 * Shows a dialog that displays a QR code for the mobile store-management URL beside instruction
 * text. StoreManagementQrDialog reads the URL, has rememberQrImageBitmap turn it into a bitmap,
 * and sizes the dialog by screen orientation. It passes the bitmap, which may be null, and the
 * dismiss callback into StoreManagementQrDialogContent. That composable builds two panels: the QR
 * code on a dark panel and the instructions on a white one. In portrait they are stacked 3:2 by
 * height, and in landscape they sit side by side 3:2 by width. A spinner stands in for the QR code
 * until a bitmap is available.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.AutoSizeDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.image.rememberResourceImage
import com.selvero.xyxpos.core.ui.payment.rememberQrImageBitmap
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

/**
 * Passed as the size of the generated QR bitmap; on screen the Image is stretched to fill its
 * frame with fillMaxSize, so this value sets the bitmap's sharpness, not the size it is drawn at.
 */
private const val STORE_MANAGEMENT_QR_SIZE = 768

@Composable
fun StoreManagementQrDialog(
    onDismiss: () -> Unit,
) {
    // remember reads the URL once, when the dialog first enters composition, and later
    // recompositions reuse the same string.
    val qrContent = remember { PosNetworkConfig.mobileStoreManagementUrl() }
    // Nullable result: the content treats null as "not ready" and shows a progress indicator in
    // its place.
    val qrBitmap = rememberQrImageBitmap(
        content = qrContent,
        size = STORE_MANAGEMENT_QR_SIZE,
    )

    AutoSizeDialog(onDismiss) {
        // Portrait gives a tall 700 by 1240 dialog and landscape a wide 1728 by 972 one; the 20
        // corner radius matches the clip radius applied inside the content.
        BaseDialog(
            onDismiss,
            config = BaseDialogConfig(
                dismissOnClickOutside = true,
                scrimColor = Color(0xB3121119),
                widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1728f,
                heightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else 972f,
                cornerRadiusDp = 20f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // The same onDismiss is handed down, so the close buttons and a click outside the
            // dialog all end the dialog through one callback.
            StoreManagementQrDialogContent(
                qrBitmap = qrBitmap,
                onDismiss = onDismiss,
            )
        }
    }
}

/**
 * Takes the bitmap as a parameter instead of building it, so the preview below can render it with
 * no URL or dialog wrapper.
 */
@Composable
internal fun StoreManagementQrDialogContent(
    qrBitmap: ImageBitmap?,
    onDismiss: () -> Unit,
) {
    // Either image can be null; each panel draws its image only when present and otherwise shows
    // just its background color.
    val leftImage = rememberResourceImage(R.drawable.pos_store_management_phone_left)
    val rightImage = rememberResourceImage(R.drawable.pos_store_management_phone_right)

    // Read once here and used by both panel lambdas to pick every orientation-dependent size and
    // scale below.
    val isPortrait = LocalComposeWindowMetrics.current.isPortrait

    // QR code panel
    val leftPanel: @Composable (Modifier) -> Unit = { modifier ->
        Box(
            modifier = modifier.background(Color(0xFF202020)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (leftImage != null) {
                // Portrait uses Crop, which keeps the picture's aspect ratio and trims the edges;
                // landscape uses FillBounds, which stretches the picture to the exact panel size.
                Image(
                    bitmap = leftImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (isPortrait) ContentScale.Crop else ContentScale.FillBounds,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = (if (isPortrait) 32 else 72).sdp(), vertical = (if (isPortrait) 24 else 54).sdp()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The padding sits inside the clip, background and border, so the QR area is the
                // frame minus 32 on each side: 450 − 64 = 386 sdp in landscape and 360 − 64 = 296
                // sdp in portrait.
                Box(
                    modifier = Modifier
                        .size((if (isPortrait) 360 else 450).sdp())
                        .clip(RoundedCornerShape(18.sdp()))
                        .background(Color.White)
                        .border(2.sdp(), Color(0xFFFFD7BD), RoundedCornerShape(18.sdp()))
                        .padding(32.sdp()),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner stays until a recomposition brings a non-null bitmap.
                    if (qrBitmap == null) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(64.sdp()),
                            color = Color(0xFFFF5C00),
                            strokeWidth = 5.sdp(),
                        )
                    } else {
                        Image(
                            bitmap = qrBitmap,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                Spacer(Modifier.height((if (isPortrait) 16 else 38).sdp()))
                Text(
                    text = stringResource(R.string.pos_scan_qr_code_to_access_store_management),
                    color = Color(0xFFFF5C00),
                    fontSize = (if (isPortrait) 30 else 40).ssp(),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // Instructions panel
    val rightPanel: @Composable (Modifier) -> Unit = { modifier ->
        Box(
            modifier = modifier.background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            if (rightImage != null) {
                Image(
                    bitmap = rightImage,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (isPortrait) ContentScale.Crop else ContentScale.FillBounds,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 52.sdp(), vertical = 30.sdp()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // In landscape the close button lives in this panel's top row, offset 44 right and
                // 22 up toward the dialog's corner. Portrait skips it here and places one over the
                // whole layout instead, so only one button shows in each orientation.
                if (!isPortrait) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        CoreDialogCloseButton(
                            onDismiss,
                            Modifier.offset(x = 44.sdp(), y = (-22).sdp()),
                        )
                    }
                }
                // The weighted spacer takes all free height, which pushes the instruction text to
                // the bottom. The spacer below then sets the bottom gap: 16 sdp in portrait, 68
                // sdp in landscape.
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.pos_text_1_open_it_in_a_browser_after_scanning_n2_sign),
                    color = Color(0xFF19191C),
                    fontSize = 24.ssp(),
                    fontWeight = FontWeight.Bold,
                    lineHeight = 48.ssp(),
                    maxLines = 6,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(
                            if (isPortrait) {
                                // In portrait the text gets a 94%-opaque white rounded backing
                                // over the cropped image. background comes before padding, so the
                                // 16 sdp padding falls inside that backing.
                                Modifier.background(Color.White.copy(alpha = 0.94f), RoundedCornerShape(12.sdp())).padding(16.sdp())
                            } else Modifier
                        ),
                )
                Spacer(Modifier.height((if (isPortrait) 16 else 68).sdp()))
            }
        }
    }

    // Clipping to rounded corners keeps the square panel backgrounds from showing past the
    // dialog's rounded edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(20.sdp())),
        contentAlignment = Alignment.TopStart,
    ) {
        // Weights split the free height 3:2; for example, 1000 of height gives 600 to the QR panel
        // and 400 to the instructions.
        if (isPortrait) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                leftPanel(Modifier.fillMaxWidth().weight(3f))
                rightPanel(Modifier.fillMaxWidth().weight(2f))
            }

            // Declared after the Column so it draws on top of the panels, pinned to the top-end
            // corner of the whole content.
            CoreDialogCloseButton(
                onDismiss,
                Modifier.align(Alignment.TopEnd),
            )
        } else {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The same 3:2 split is applied to width: the QR panel takes three fifths of the
                // row and the instructions two fifths.
                leftPanel(Modifier.fillMaxHeight().weight(3f))
                rightPanel(Modifier.fillMaxHeight().weight(2f))
            }
        }
    }
}

/**
 * Uses the landscape dialog size and a null bitmap, so the preview shows the landscape layout with
 * the spinner in place of the QR code.
 */
@Preview(
    widthDp = 1728,
    heightDp = 972,
    showBackground = true,
    backgroundColor = 0xFF050014,
)
@Composable
private fun StoreManagementQrDialogPreview() {
    OrderSystemTheme {
        StoreManagementQrDialogContent(
            qrBitmap = null,
            onDismiss = {},
        )
    }
}
