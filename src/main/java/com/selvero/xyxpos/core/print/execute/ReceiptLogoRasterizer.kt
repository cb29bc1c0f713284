/*
 * Turns a local image file into an ESC/POS raster logo for the receipt. It reads only the image
 * bounds first, then derives a target size at half the source scale, kept within the paper's dot
 * width and a height cap. It decodes with a power-of-two subsample, scales to the exact target if
 * needed, and encodes the ARGB pixels. Any failure is logged and yields null rather than throwing.
 */
package com.selvero.xyxpos.core.print.execute

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.model.ReceiptPaperWidth
import java.io.File
import kotlin.math.roundToInt

object ReceiptLogoRasterizer {
    private const val TAG = "ReceiptLogoRasterizer"
    private const val MAX_LOGO_HEIGHT_DOTS = 512
    private const val SOURCE_SCALE = 0.5f

    fun load(
        file: File,
        paperWidth: ReceiptPaperWidth
    ): EscPosRasterImage? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        // A file that is missing or not a decodable image leaves the bounds non-positive, so the
        // load fails here and returns null.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "本地 Logo 图片无效" }
        val (targetWidth, targetHeight) = calculateTargetSize(
            sourceWidth = bounds.outWidth,
            sourceHeight = bounds.outHeight,
            maxWidth = maxPrintableDots(paperWidth)
        )

        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = calculateSampleSize(
                sourceWidth = bounds.outWidth,
                sourceHeight = bounds.outHeight,
                targetWidth = targetWidth,
                targetHeight = targetHeight
            )
        }

        val decoded = checkNotNull(BitmapFactory.decodeFile(file.absolutePath, options)) {
            "本地 Logo 图片解码失败"
        }

        val bitmap = if (decoded.width != targetWidth || decoded.height != targetHeight) {
            Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true)
        } else {
            decoded
        }

        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            EscPosRasterEncoder.encodeArgbPixels(bitmap.width, bitmap.height, pixels)
        } finally {
            // The scaled copy is recycled only when it is a different object from decoded, so no
            // bitmap is recycled twice.
            if (bitmap !== decoded) bitmap.recycle()
            decoded.recycle()
        }
    }.onFailure {
        CoreLogger.w(TAG, it.message.orEmpty())
    }.getOrNull()

    private fun calculateTargetSize(
        sourceWidth: Int,
        sourceHeight: Int,
        maxWidth: Int
    ): Pair<Int, Int> {
        // Example: a 400x2000 source on 58 mm paper gives width 200 and height 1000. That is over
        // the 512 cap, so width becomes round(200*512/1000)=102 and height 512, which keeps the
        // aspect ratio.
        var width = (sourceWidth * SOURCE_SCALE).roundToInt().coerceIn(1, maxWidth)
        var height = (sourceHeight * width.toDouble() / sourceWidth).roundToInt().coerceAtLeast(1)
        if (height > MAX_LOGO_HEIGHT_DOTS) {
            width = (width.toDouble() * (MAX_LOGO_HEIGHT_DOTS.toDouble() / height))
                .roundToInt().coerceAtLeast(1)
            height = MAX_LOGO_HEIGHT_DOTS
        }
        return width to height
    }

    private fun calculateSampleSize(
        sourceWidth: Int,
        sourceHeight: Int,
        targetWidth: Int,
        targetHeight: Int
    ): Int {
        var sampleSize = 1
        // The size doubles only while both halved dimensions still reach the target, so the decode
        // never comes out smaller than the target. For example, 1000x400 aimed at 500x200 stops at
        // 2.
        while (sourceWidth / (sampleSize * 2) >= targetWidth &&
            sourceHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun maxPrintableDots(paperWidth: ReceiptPaperWidth): Int = when (paperWidth) {
        ReceiptPaperWidth.WIDTH_58 -> 384
        ReceiptPaperWidth.WIDTH_80 -> 576
        ReceiptPaperWidth.UNKNOWN -> 384
    }
}
