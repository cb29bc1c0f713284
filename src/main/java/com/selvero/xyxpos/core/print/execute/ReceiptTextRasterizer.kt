/*
 * Builds a complete ESC/POS print job by drawing each text line onto a white bitmap with Android's
 * StaticLayout and encoding it as a raster image. build emits the optional logo, an optional rule
 * of '=' characters, the bold centered title and each body line in order, then a four-line feed
 * and an optional cut. renderLine picks the font and alignment, and renderParagraph does the
 * drawing.
 */
package com.selvero.xyxpos.core.print.execute

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.ByteArrayOutputStream

internal object ReceiptTextRasterizer {
    fun build(
        title: String,
        lines: List<String>,
        paperChars: Int,
        logo: EscPosRasterImage?,
        cut: Boolean,
        frameTitle: Boolean = true,
        centerFirstLine: Boolean = true
    ): ByteArray {
        // Twelve pixels per character, so 32 characters give 384 dots and 48 give 576, the same
        // widths the logo rasterizer uses for 58 and 80 mm paper.
        val paperWidthPx = paperChars * 12
        val output = ByteArrayOutputStream()
        output.write(byteArrayOf())
        logo?.let { output.write(it.toCommandBytes()) }
        if (frameTitle) {
            output.write(renderLine("=".repeat(paperChars), paperWidthPx).toCommandBytes())
        }
        output.write(renderLine(title, paperWidthPx, title = true).toCommandBytes())
        lines.forEachIndexed { index, line ->
            output.write(
                renderLine(
                    text = line.trimEnd(),
                    width = paperWidthPx,
                    centered = centerFirstLine && index == 0
                ).toCommandBytes()
            )
        }
        // ESC d 4 feeds four lines; GS V 66 0 feeds to the cutter and cuts.
        output.write(byteArrayOf(0x1B, 0x64, 0x04))
        if (cut) output.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
        return output.toByteArray()
    }

    fun renderLine(
        text: String,
        width: Int,
        title: Boolean = false,
        centered: Boolean = false
    ): EscPosRasterImage {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = if (title) 36f else 20f
            typeface = if (title) Typeface.DEFAULT_BOLD else Typeface.MONOSPACE
        }
        // Centered text is trimmed so surrounding spaces do not shift it off center, while
        // left-aligned lines keep their leading spaces as indentation.
        return renderParagraph(
            text = if (title || centered) text.trim() else text,
            paint = paint,
            width = width,
            alignment = when {
                title || centered -> Layout.Alignment.ALIGN_CENTER
                else -> Layout.Alignment.ALIGN_NORMAL
            }
        )
    }

    @Suppress("DEPRECATION")
    fun renderParagraph(
        text: String,
        paint: TextPaint,
        width: Int,
        alignment: Layout.Alignment,
        inset: Int = 0,
        bottomGap: Int = 0
    ): EscPosRasterImage {
        val layout = StaticLayout(
            text,
            paint,
            width - inset * 2,
            alignment,
            1.1f,
            0f,
            true
        )
        // Bitmap.createBitmap rejects a zero height, so the height is floored at 1.
        val height = (layout.height + bottomGap).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        return try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            // The layout is narrowed by inset on both sides and shifted right by inset, which
            // leaves equal blank margins inside the full-width bitmap.
            canvas.translate(inset.toFloat(), 0f)
            layout.draw(canvas)
            val pixels = IntArray(width * bitmap.height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.height)
            EscPosRasterEncoder.encodeArgbPixels(width, bitmap.height, pixels)
        } finally {
            bitmap.recycle()
        }
    }
}
