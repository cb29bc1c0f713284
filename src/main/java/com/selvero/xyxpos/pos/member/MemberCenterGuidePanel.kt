/*
 * Renders a rounded panel holding two equal-width QR cards side by side, the first for
 * registration and the second for a tutorial. MemberCenterGuidePanel reads a
 * MemberCenterGuideUiState, resolves each card's title and subtitle, and passes them to
 * MemberCenterQrCodeCard. Each card builds a QR bitmap from its content string, then shows that
 * image, a progress spinner, or error text. All sizes are capped by the incoming constraints, so
 * the panel and the QR squares shrink rather than overflow on small screens.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.payment.rememberQrImageBitmap
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberCenterGuideUiState

/**
 * Fills the space it is given and centres a panel of bounded height inside it. Only the register
 * card receives loading and error state from the guide.
 */
@Composable
fun MemberCenterGuidePanel(
    guide: MemberCenterGuideUiState,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The panel is sdp(650) tall unless the constraints give less. For example, with only
        // 500dp available the panel is 500dp tall.
        val maxPanelHeight = sdp(650).coerceAtMost(maxHeight)
        val density = LocalDensity.current
        // Panel height snapped to whole pixels, used for the vertical padding ratio
        val panelHeightDp = with(density) { maxPanelHeight.roundToPx().toDp() }
        // Uses whichever is smaller, the fixed sdp(40) or 4% of the available width. On a
        // 1000dp-wide area the ratio gives 40dp.
        val horizontalPadding = minOf(sdp(40), maxWidth * 0.04f)
        // Uses whichever is smaller, sdp(96) or 8% of the snapped panel height. A 500dp panel
        // gives 40dp, which is used when it is below sdp(96).
        val verticalPadding = minOf(sdp(96), panelHeightDp * 0.08f)
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(maxPanelHeight),
            shape = RoundedCornerShape(sdp(20)),
            color = MemberCenterStyle.guideBackground
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding, vertical = verticalPadding),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A non-null resource id always wins over the plain string. The plain
                // registerTitle is used only when the id is null, and the subtitle resolves the
                // same way.
                val registerTitle = guide.registerTitleResId?.let { stringResource(it) } ?: guide.registerTitle
                val registerSubtitle = guide.registerSubtitleResId?.let { stringResource(it) } ?: guide.registerSubtitle
                MemberCenterQrCodeCard(
                    title = registerTitle,
                    subtitle = registerSubtitle,
                    qrContent = guide.registerQrContent,
                    loading = guide.registerQrLoading,
                    errorText = guide.registerQrErrorText,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
                val tutorialTitle = guide.tutorialTitleResId?.let { stringResource(it) } ?: guide.tutorialTitle
                val tutorialSubtitle = guide.tutorialSubtitleResId?.let { stringResource(it) } ?: guide.tutorialSubtitle
                // No loading flag or errorText is passed here, so the defaults of false and null
                // apply. With blank content and no bitmap, this card shows an empty caption.
                MemberCenterQrCodeCard(
                    title = tutorialTitle,
                    subtitle = tutorialSubtitle,
                    qrContent = guide.tutorialQrContent,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

@Composable
private fun MemberCenterQrCodeCard(
    title: String,
    subtitle: String,
    qrContent: String,
    loading: Boolean = false,
    errorText: String? = null,
    modifier: Modifier = Modifier
) {
    // The bitmap is always generated at 512 pixels, whatever size the square is drawn at on
    // screen. The Image then scales it to fit.
    val qrBitmap = rememberQrImageBitmap(
        content = qrContent,
        size = MEMBER_CENTER_QR_BITMAP_SIZE
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sdp(32)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(sdp(20)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                color = MemberCenterStyle.bodyTextColor,
                fontSize = ssp(32),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(),
                color = MemberCenterStyle.captionTextColor,
                fontSize = ssp(20),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // weight(1f) gives the QR area all the height left after the title block and the 32-unit
        // gap.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The side is the smallest of sdp(320), the available width and the available height,
            // so the white square always fits inside its slot.
            val size = sdp(320).coerceAtMost(maxWidth).coerceAtMost(maxHeight)
            // Inner margin is 8% of the side, capped at sdp(20). For example, a 200dp square gets
            // 16dp.
            val padding = minOf(sdp(20), size * 0.08f)
            Surface(
                modifier = Modifier.size(size),
                shape = RoundedCornerShape(sdp(10)),
                color = Color.White
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    // Error text only when not loading and there is no QR content to render
                    when {
                        // A ready bitmap is shown even while loading is still true.
                        qrBitmap != null -> {
                            Image(
                                bitmap = qrBitmap,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                filterQuality = androidx.compose.ui.graphics.FilterQuality.None
                            )
                        }

                        // The spinner also covers non-blank content whose bitmap is not ready yet,
                        // so error text cannot appear for a code that can still render.
                        loading || qrContent.isNotBlank() -> {
                            CircularProgressIndicator(color = MemberCenterStyle.brandOrange)
                        }

                        else -> {
                            // A null errorText becomes an empty string, which leaves the square
                            // blank.
                            Text(
                                text = errorText.orEmpty(),
                                modifier = Modifier.padding(sdp(16)),
                                color = MemberCenterStyle.captionTextColor,
                                fontSize = ssp(18),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 3
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Pixel width and height passed to rememberQrImageBitmap for every card.
 */
private const val MEMBER_CENTER_QR_BITMAP_SIZE = 512

/**
 * Previews the panel on a 1920x1080 canvas inside the app theme.
 */
@Preview(name = "会员中心引导面板", showBackground = true, widthDp = 1920, heightDp = 1080)
@Composable
private fun MemberCenterGuidePanelPreview() {
    OrderSystemTheme {
        MemberCenterGuidePanel(
            guide = previewMemberCenterUiState.guide
        )
    }
}
