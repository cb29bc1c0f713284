/*
 * Draws a menu card's raster artwork on a Compose canvas, using design numbers measured on a grid
 * 156 units wide. MenuCardRasterArtwork picks a layer rectangle, stretch and shift for each
 * MenuEntryAction and passes those design values to drawLayer, which converts them to pixels with
 * one shared factor. StoreSettings and PrinterManager add the optional store logo as a second
 * layer after the main image. DeviceManagement and Logout size the image from its own aspect ratio
 * instead of fixed numbers.
 */
package com.selvero.xyxpos.pos

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import kotlin.math.roundToInt

@Composable
fun MenuCardRasterArtwork(
    action: MenuEntryAction,
    image: ImageBitmap,
    storeLogo: ImageBitmap?,
    modifier: Modifier,
) {
    Canvas(modifier = modifier) {
        // The factor comes from the canvas width alone and is used for both axes. A 312-pixel-wide
        // canvas gives 2, so every design unit becomes two pixels.
        val scale = size.width / 156f
        when (action) {
            // With scale 2, the clip runs from (46, 68) to (266, 245.4). The image starts at x =
            // (23 + 110 × -0.1011) × 2 ≈ 24 and is 110 × 1.1866 × 2 ≈ 261 pixels wide. Its left
            // and right edges therefore fall outside the clip and are cropped.
            MenuEntryAction.QuickOrder -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 23f,
                y = 34f,
                width = 110f,
                height = 88.7097f,
                scaleX = 1.1866f,
                scaleY = 1.4733f,
                offsetX = -0.1011f,
                offsetY = -0.2346f,
            )

            // A scaleY of 120/119 makes the image 120 units tall inside a 119-unit clip. The
            // offset of -0.0042 × 119 moves it up half a unit, so about half a unit is cropped at
            // the top and at the bottom.
            MenuEntryAction.TableOrder -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 18f,
                y = 18f,
                width = 120f,
                height = 119f,
                scaleX = 1f,
                scaleY = 120f / 119f,
                offsetY = -0.004201681f,
            )

            MenuEntryAction.OrderManager -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 33f,
                y = 40f,
                width = 90f,
                height = 75.273f,
                scaleX = 1f,
                scaleY = 1.1988f,
                offsetY = -0.177f,
            )

            MenuEntryAction.StoreSettings -> {
                drawLayer(
                    scale = scale,
                    bitmap = image,
                    x = 28f,
                    y = 29f,
                    width = 98f,
                )

                // The logo is drawn after the main image so it paints over it. A null logo leaves
                // only the main image.
                storeLogo?.let {
                    drawLayer(
                        scale = scale,
                        bitmap = it,
                        x = 76.62f,
                        y = 75.43f,
                        width = 51.381f,
                    )
                }
            }

            MenuEntryAction.PrinterManager -> {
                drawLayer(
                    scale = scale,
                    bitmap = image,
                    x = 29f,
                    y = 29f,
                    width = 98f,
                    height = 98f,
                    scaleX = 1.1154f,
                    scaleY = 1.4911f,
                    offsetX = -0.1026f,
                    offsetY = -0.2456f,
                )

                storeLogo?.let {
                    drawLayer(
                        scale = scale,
                        bitmap = it,
                        x = 72.9f,
                        y = 73.34f,
                        width = 53.659f,
                    )
                }
            }

            // Passing only width gives a square layer with no stretch or shift. The bitmap is
            // squeezed into a 90 by 90 box whatever its own proportions.
            MenuEntryAction.GoodsManager -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 33f,
                y = 33f,
                width = 90f,
            )

            MenuEntryAction.MemberCenter -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 30f,
                y = 30f,
                width = 96f,
                height = 96f,
                scaleX = 1.5759f,
                scaleY = 1.6069f,
                offsetX = -0.404f,
                offsetY = -0.3948f,
            )

            MenuEntryAction.ShiftHandover -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 30f,
                y = 30f,
                width = 96f,
            )

            MenuEntryAction.Settings -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 31f,
                y = 31f,
                width = 94f,
            )

            MenuEntryAction.PickupCall -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 34f,
                y = 34f,
                width = 88f,
            )

            MenuEntryAction.DiningQueue -> drawLayer(
                scale = scale,
                bitmap = image,
                x = 14f,
                y = 14f,
                width = 128f,
            )

            MenuEntryAction.DeviceManagement,
            MenuEntryAction.Logout,
            -> {
                // A 200×100 image has ratio 2, which gives a 120×60 layer at (18, 48), centred in
                // the 156 grid. A 100×200 image gives 60×120 at (48, 18).
                val ratio = image.width.toFloat() / image.height.toFloat()
                val width = if (ratio >= 1f) 120f else 120f * ratio
                val height = if (ratio >= 1f) 120f / ratio else 120f
                drawLayer(
                    scale = scale,
                    bitmap = image,
                    x = (156f - width) / 2f,
                    y = (156f - height) / 2f,
                    width = width,
                    height = height,
                )
            }
        }
    }
}

/**
 * Height defaults to width. scaleX, scaleY, offsetX and offsetY are fractions of the layer's own
 * size, so stretch above 1 or a negative offset pushes the image past the clip, where it is cut
 * off.
 */
private fun DrawScope.drawLayer(
    scale: Float,
    bitmap: ImageBitmap,
    x: Float,
    y: Float,
    width: Float,
    height: Float = width,
    scaleX: Float = 1f,
    scaleY: Float = 1f,
    offsetX: Float = 0f,
    offsetY: Float = 0f,
) {
    // 坐标以 156 为基准：先裁切到图层区域，再按缩放和偏移比例绘制图片。
    val left = x * scale
    val top = y * scale
    val right = (x + width) * scale
    val bottom = (y + height) * scale
    val previousSize = drawContext.size
    // Saving before clipping lets the finally block drop this layer's clip. Without it, the logo's
    // clip would intersect the main image's clip, and the logo would be cut to the overlap.
    drawContext.canvas.save()
    try {
        drawContext.transform.clipRect(left, top, right, bottom, ClipOp.Intersect)
        // Offset and size are rounded to whole pixels, so the image edge can differ from the clip
        // edge by up to half a pixel.
        val dstOffset = IntOffset(
            x = ((x + width * offsetX) * scale).roundToInt(),
            y = ((y + height * offsetY) * scale).roundToInt(),
        )
        val dstSize = IntSize(
            width = (width * scaleX * scale).roundToInt(),
            height = (height * scaleY * scale).roundToInt(),
        )
        drawImage(
            image = bitmap,
            dstOffset = dstOffset,
            dstSize = dstSize,
            filterQuality = FilterQuality.High,
        )
    } finally {
        drawContext.canvas.restore()
        // This puts back the size read before drawing, so the caller's DrawScope keeps its
        // original size for any later layer.
        drawContext.size = previousSize
    }
}
