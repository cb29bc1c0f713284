/*
 * Renders a fixed-proportion payment poster with a shop name, two fixed labels, red corner accents
 * and a QR image built from the given content, plus a spinning overlay while loading. Every
 * position and size is written in a 732 by 1014 design coordinate space and multiplied by the
 * actual width divided by 732, so the layout keeps its proportions at any width. The composable
 * first computes its sizes, then paints the background and accents on a canvas, then stacks the
 * texts and the QR box on top in declaration order. Helper functions supply the accent shapes, the
 * title's left inset and the loading overlay.
 */
package com.selvero.xyxpos.core.ui.payment

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Design-space width and height; every offset and size below is expressed in these units.
 */
private const val QRIS_DESIGN_HEIGHT = 1014f
private const val QRIS_DESIGN_WIDTH = 732f
private const val QRIS_LOADING_MAX_SIZE_RATIO = 0.72f
private const val QRIS_LOADING_MIN_SIZE_DP = 36
private const val QRIS_LOADING_SIZE_RATIO = 0.2795031f
private const val QRIS_LOADING_STROKE_RATIO = 0.044444446f
private const val QRIS_POSTER_RATIO = 1.3852459f

/**
 * 公共 QRIS 线下收款码模板。
 *
 * 模板本身只负责 UI 和布局，不读取聚合支付订单；调用方传入已经生成好的 QRIS 字符串即可。
 */
@Composable
fun QrisStandardPoster(
    shopName: String,
    qrContent: String,
    qrLoading: Boolean,
    modifier: Modifier = Modifier,
    titleTextScale: Float = 1f,
    qrSizeScale: Float = 1f,
    logoScale: Float = 1f
) {
    // 732 / 1014 ≈ 0.722, so a 360dp-wide poster is about 498.7dp tall. The height always comes
    // from this ratio, not from the caller.
    val aspectRatio = QRIS_DESIGN_WIDTH / QRIS_DESIGN_HEIGHT
    BoxWithConstraints(modifier = modifier.aspectRatio(aspectRatio)) {
        val widthDp = maxWidth
        // 模板内部用设计稿坐标系排版，按实际宽度等比缩放。
        val scale = widthDp.value / QRIS_DESIGN_WIDTH
        // At a width of 360dp, scale ≈ 0.4918, so this 44-unit margin becomes about 21.6dp. The QR
        // box and the QRIS label use it as their left edge.
        val horizontalPadding = 44f * scale
        // The 644-unit side plus the 44-unit margin ends at design x 688, the same x as the
        // lower-right accent's inner edge. At width 360 with qrSizeScale 1 it is about 316.7dp.
        // The caller's scale has a floor of 0.6 but no cap.
        val qrSize = (644f * scale * qrSizeScale.coerceAtLeast(0.6f)).dp
        val qrCornerRadius = (20f * scale).dp
        // 二维码位图由 rememberQrImageBitmap 按内容记忆生成。
        val qrBitmap = rememberQrImageBitmap(qrContent, 1024)
        // This factor is applied after the 10sp floor, so a factor below 1 can push the size under
        // 10. The cap below then limits the result.
        val runtimeBoldTextScale = currentComposeAutoSize().fontScaleFactor
        val titleFontSize = (
            38f *
                scale *
                titleTextScale.coerceAtLeast(0.6f)
            )
            .coerceAtLeast(10f) *
            runtimeBoldTextScale
        val qrisLogoFontSize = (48f * scale)
            .let { fontSize -> fontSize * logoScale.coerceAtLeast(0.6f) }
            .coerceAtLeast(12f)
        val qrisFlagFontSize = (28f * scale * logoScale.coerceAtLeast(0.6f)).coerceAtLeast(8f)
        // Caps the title at 48 design units, or 10sp if that is larger, whatever the runtime
        // factor. At width 360 the cap is about 23.6sp, while the base size is about 18.7sp.
        val safeTitleFontSize = titleFontSize.coerceAtMost((48f * scale).coerceAtLeast(10f))
        // Must use the capped size, because the inset grows with the title's height.
        val titleSafeLeft = calculateTitleSafeLeft(scale, safeTitleFontSize)

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Canvas size is in pixels, so this is pixels per design unit, unlike scale, which is
            // dp per unit.
            val renderScale = size.width / QRIS_DESIGN_WIDTH
            drawRoundRect(
                color = Color.White,
                cornerRadius = CornerRadius(20f * renderScale)
            )
            // The grey outline is drawn after the white fill so it stays visible. The accents are
            // drawn last and cover it where they touch the edges.
            drawRoundRect(
                color = Color(0xFFE0E0E0),
                cornerRadius = CornerRadius(20f * renderScale),
                style = Stroke(width = 1f * renderScale)
            )
            drawQrisAccent(renderScale)
        }

        Text(
            text = "QRIS",
            modifier = Modifier.offset(x = horizontalPadding.dp, y = (36f * scale).dp),
            color = Color(0xFF151515),
            fontSize = qrisLogoFontSize.sp,
            fontWeight = FontWeight.Black
        )

        // TopEnd alignment with a negative x offset keeps this label 42 design units in from the
        // right edge. offset moves the drawing without changing the layout size.
        Text(
            text = "GPN",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = (-42f * scale).dp, y = (48f * scale).dp),
            color = Color(0xFF0B2E6F),
            fontSize = qrisFlagFontSize.sp,
            fontWeight = FontWeight.Black
        )

        // A blank name falls back to the placeholder. The text is centred between the computed
        // left inset and the right margin, and is cut to two lines with an ellipsis.
        Text(
            text = shopName.ifBlank { "QRIS Merchant" },
            modifier = Modifier
                .offset(y = (167f * scale).dp)
                .fillMaxWidth()
                .padding(start = titleSafeLeft.dp, end = horizontalPadding.dp),
            color = Color(0xFF121212),
            fontSize = safeTitleFontSize.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // The box sits at design (44, 287), so with qrSizeScale 1 its bottom lands at 931, inside
        // the 1014 height.
        Box(
            modifier = Modifier
                .offset(x = horizontalPadding.dp, y = (287f * scale).dp)
                .size(qrSize)
                .clip(RoundedCornerShape(qrCornerRadius))
                .background(Color.White),
            contentAlignment = Alignment.Center
        ) {
            // QR 位图和 loading 占位共用一个容器，避免 loading 时尺寸跳动。
            qrBitmap?.let { bitmap ->
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
            }
            // The overlay shows whenever loading is flagged, even if a bitmap already exists, and
            // whenever there is no bitmap. It is declared after the image, so it draws on top of
            // it.
            if (qrLoading || qrBitmap == null) {
                QrisPosterLoading(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

/**
 * Fills its box with a translucent layer and centres a red ring that spins continuously.
 */
@Composable
private fun QrisPosterLoading(modifier: Modifier = Modifier) {
    // loading 环匀速旋转，每圈 900ms，循环播放。
    val transition = rememberInfiniteTransition(label = "qris_loading")
    val rotation by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "qris_loading_rotation"
    )

    // The 0xCC alpha lets a QR image that is already present show faintly through the overlay.
    BoxWithConstraints(
        modifier = modifier.background(Color(0xCCFFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // loading 环大小跟随二维码盒子，同时限制最小/最大尺寸，保证缩小/放大时仍清晰可见。
        val minSide = minOf(maxWidth, maxHeight)
        val computedSize = minSide * QRIS_LOADING_SIZE_RATIO
        val minIndicatorSize = sdpAtLeast(QRIS_LOADING_MIN_SIZE_DP, 28f)
        val maxIndicatorSize = minSide * QRIS_LOADING_MAX_SIZE_RATIO
        // coerceIn throws when its lower bound exceeds its upper bound, so a very small box uses
        // the maximum directly. For a 316.7dp box, the computed size is 88.5dp and the maximum is
        // 228dp, so 88.5dp is used unless the sdpAtLeast minimum is larger.
        val indicatorSize = if (maxIndicatorSize < minIndicatorSize) {
            maxIndicatorSize
        } else {
            computedSize.coerceIn(minIndicatorSize, maxIndicatorSize)
        }
        // The stroke scales with the ring: an 88.5dp ring gets about a 3.9dp stroke.
        CircularProgressIndicator(
            modifier = Modifier
                .size(indicatorSize)
                .rotate(rotation),
            color = Color(0xFFFF2739),
            strokeWidth = indicatorSize * QRIS_LOADING_STROKE_RATIO
        )
    }
}

/**
 * The left shape covers design y 139 to 656 along the left edge. Its inner vertical step at x 44
 * lines up with the QR box's left margin.
 */
private fun DrawScope.drawQrisAccent(scale: Float) {
    // 左侧斜角色块和右下角折线色块，按设计稿坐标绘制。
    val leftPath = Path().apply {
        moveTo(0f, 139f * scale)
        lineTo(158f * scale, 291f * scale)
        lineTo(44f * scale, 291f * scale)
        lineTo(44f * scale, 612f * scale)
        lineTo(0f, 656f * scale)
        close()
    }
    val rightPath = Path().apply {
        // The right shape is anchored to the real canvas width and height rather than to scaled
        // design values, so it always reaches the bottom-right corner.
        moveTo(477f * scale, size.height)
        lineTo(size.width, size.height)
        lineTo(size.width, 724f * scale)
        lineTo(688f * scale, 774f * scale)
        lineTo(688f * scale, 928f * scale)
        lineTo(548f * scale, 928f * scale)
        close()
    }

    drawPath(path = leftPath, color = Color(0xFFFF2739))
    drawPath(path = rightPath, color = Color(0xFFFF2739))
}

private fun calculateTitleSafeLeft(scaleFactor: Float, runtimeTitleFontSize: Float): Float {
    // 标题允许略大一些，但要避开左侧斜角色块：
    // 按标题下沿在设计稿中的高度，求斜边在该高度的横坐标，留出间距后换算回 DP。
    val accentTop = 139f
    val accentBottom = 291f
    val accentWidth = 158f
    val titleTop = 167f
    val titleGap = 16f
    val minLeft = 44f
    // Estimates the title's bottom in design units as its top plus twice the font size, converted
    // back by dividing by scale. The 0.01 floor avoids division by zero when the width is zero.
    // The clamp keeps the result within the slanted edge's height range.
    val titleBottom = (runtimeTitleFontSize / scaleFactor.coerceAtLeast(0.01f) * 2f + titleTop)
        .coerceIn(accentTop, accentBottom)
    // Example at width 360 with an 18.69sp font: bottom = 38 × 2 + 167 = 243, and ratio = (243 −
    // 139) / 152 ≈ 0.684.
    val slopeRatio = ((titleBottom - accentTop) / (accentBottom - accentTop).coerceAtLeast(1f))
        .coerceIn(0f, 1f)
    // Continuing the example: 0.684 × 158 + 16 ≈ 124.1 units, which exceeds 44, so the result is
    // about 61.0dp. A ratio of 0 gives 16 units, which falls back to the 44-unit minimum.
    return maxOf(minLeft, slopeRatio * accentWidth + titleGap) * scaleFactor
}

/**
 * 预览和本地 UI 调试用的默认模板。
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 620)
@Composable
private fun QrisStandardPosterPreview() {
    // Uses fixed sample data with loading off, so the preview shows the generated image rather
    // than the overlay.
    OrderSystemTheme {
        QrisStandardPoster(
            shopName = "Toko Contoh",
            qrContent = "00020101021126610014ID.CO.QRIS.WWW0215ID00000000000000303UMI5204541153033605802ID5911TOKO CONTOH6007JAKARTA6304ABCD",
            qrLoading = false
        )
    }
}
