/*
 * Renders the dining-queue ticket entirely as raster images. Each text line is drawn with a
 * TextPaint and turned into raster commands by ReceiptTextRasterizer. Each divider is a dashed
 * pixel strip built here and encoded by EscPosRasterEncoder. render writes a fixed sequence: shop
 * header, queue title and table range, the large queue number, guest and contact details, wait
 * count, issue time, optional closing time and merchant note, and a thank-you line. All sizes are
 * authored for a 576-dot line and scaled to the printer's width, and the stream ends with a
 * four-line feed and an optional cut.
 */
package com.selvero.xyxpos.core.print.execute

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.TextPaint
import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.request.DiningQueueReceiptPayload
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * 排队小票直接按图片打印，每一行文字与分隔线都光栅化后输出。
 */
object DiningQueueReceiptRenderer {
    /**
     * Produces the complete command stream for one queue ticket. The sizing values are derived
     * once here and passed to every renderLine and renderDivider call, so all lines share the same
     * scale and margins.
     */
    fun render(
        receipt: DiningQueueReceiptPayload,
        paperChars: Int,
        cut: Boolean,
    ): ByteArray {
        // Example: a 32-character printer gives 32 x 12 = 384 dots, and a 48-character printer
        // gives 576 dots.
        val width = paperChars * DOTS_PER_CHAR
        // scale is 1.0 at 576 dots and about 0.667 at 384 dots. Every font size, gap, dash length
        // and margin below is multiplied by it.
        val scale = width / BASE_PAPER_WIDTH_DOTS.toFloat()
        // Inset on each side: 32 dots at full width, and round(32 x 0.667) = 21 dots on a 384-dot
        // line.
        val margin = (HORIZONTAL_PADDING_DOTS * scale).roundToInt()
        val output = ByteArrayOutputStream()
        output.write(byteArrayOf())
        renderLine(output, width, margin, scale, receipt.shopName, fontSizeDp = 36f, bold = true)
        renderLine(output, width, margin, scale, receipt.shopAddress)
        receipt.shopPhone?.let {
            renderLine(
                output,
                width,
                margin,
                scale,
                text(R.string.print_queue_store_phone, it),
            )
        }
        // The divider follows the header when the name is non-blank or the address or phone is
        // non-null, so a ticket with no shop data starts directly with the queue title.
        if (receipt.shopName.isNotBlank() || receipt.shopAddress != null || receipt.shopPhone != null) {
            renderDivider(scale, width, margin, output)
        }
        renderLine(
            output,
            width,
            margin,
            scale,
            text(R.string.print_dining_queue),
            fontSizeDp = 24f,
            bold = true,
        )
        val minPeople = receipt.minPeople
        val maxPeople = receipt.maxPeople
        // The range text is used only when both people bounds are present; if either is missing,
        // the bare queue name is printed instead.
        val tableRange =
            if (minPeople != null && maxPeople != null) {
                text(R.string.print_queue_table_range, receipt.queueName, minPeople, maxPeople)
            } else {
                receipt.queueName
            }
        renderLine(
            output,
            width,
            margin,
            scale,
            tableRange,
            fontSizeDp = 24f,
        )
        // The queue number is the only line allowed to shrink so it fits the printable width; the
        // other lines keep their scaled font size.
        renderLine(
            output,
            width,
            margin,
            scale,
            value = receipt.number,
            fontSizeDp = 88f,
            bold = true,
            fitNumber = true,
        )
        renderLine(
            output,
            width,
            margin,
            scale,
            text(R.string.print_queue_guests, receipt.guests),
            fontSizeDp = 24f,
        )
        renderLine(output, width, margin, scale, text(R.string.print_queue_contact, receipt.contactPhone))
        // The count of parties ahead is printed only when the payload carries it.
        receipt.ahead?.let {
            renderLine(
                output,
                width,
                margin,
                scale,
                text(R.string.print_queue_ahead, it),
                fontSizeDp = 32f,
                bold = true,
            )
        }
        renderDivider(scale, width, margin, output)
        renderLine(output, width, margin, scale, text(R.string.print_queue_issued_at, receipt.issuedAt))
        receipt.closingTime?.let {
            renderLine(output, width, margin, scale, text(R.string.print_queue_closing, it))
        }
        // The merchant note gets its own divider and a left-aligned bold heading, and is skipped
        // entirely when null.
        receipt.merchantNote?.let { note ->
            renderDivider(scale, width, margin, output)
            renderLine(
                output,
                width,
                margin,
                scale,
                text(R.string.print_queue_merchant_note),
                fontSizeDp = 24f,
                bold = true,
                centered = false,
            )
            // Each line of the note is rendered separately and left-aligned. Blank lines are
            // dropped by renderLine, so they add no vertical space.
            note.lineSequence().forEach { line ->
                renderLine(
                    output,
                    width,
                    margin,
                    scale,
                    line,
                    centered = false,
                )
            }
        }
        renderLine(output, width, margin, scale, text(R.string.print_queue_thanks))
        // ESC d 4 feeds four lines; GS V 66 0 feeds to the cutter and cuts.
        output.write(byteArrayOf(0x1B, 0x64, 0x04))
        if (cut) output.write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
        return output.toByteArray()
    }

    /**
     * Draws one paragraph as a bitmap and appends its raster command bytes to output. The font
     * size is fontSizeDp times scale, for example 24 x 0.667 = 16 px on a 384-dot printer. Each
     * paragraph is followed by a gap of round(10 x scale) dots.
     */
    private fun renderLine(
        output: ByteArrayOutputStream,
        width: Int,
        margin: Int,
        scale: Float,
        value: String?,
        fontSizeDp: Float = 20f,
        bold: Boolean = false,
        centered: Boolean = true,
        fitNumber: Boolean = false,
    ) {
        // Null or blank text produces no bytes at all; this is how optional fields such as a
        // missing address or an empty note line vanish from the ticket.
        if (value.isNullOrBlank()) return
        val paint =
            TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = fontSizeDp * scale
                typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                if (fitNumber) {
                    // 号码过长时按可用宽度等比缩小字号
                    val available = (width - margin * 2).toFloat()
                    val measured = measureText(value)
                    // Example: on a 384-dot line with 21-dot margins, 342 dots are available. A
                    // number measuring 400 px is scaled by 342 / 400, about 0.855; a narrower
                    // number keeps its size.
                    if (measured > available) textSize *= available / measured
                }
            }
        val alignment =
            if (centered) {
                Layout.Alignment.ALIGN_CENTER
            } else {
                Layout.Alignment.ALIGN_NORMAL
            }
        output.write(
            ReceiptTextRasterizer
                .renderParagraph(
                    text = value.trim(),
                    paint = paint,
                    width = width,
                    alignment = alignment,
                    inset = margin,
                    bottomGap = (10 * scale).roundToInt(),
                ).toCommandBytes(),
        )
    }

    /**
     * Emits a dashed rule as a raster image. The pixel array starts all white, and only its first
     * row receives dashes between the margins.
     */
    private fun renderDivider(
        scale: Float,
        width: Int,
        margin: Int,
        output: ByteArrayOutputStream,
    ) {
        // On a 384-dot printer the strip is round(12) = 12 dots tall, with dashes of round(4.67) =
        // 5 dots and a period of 10.
        val height = (18f * scale).roundToInt()
        val pixels = IntArray(width * height) { Color.WHITE }
        val dash = (7f * scale).roundToInt()
        val period = dash * 2
        // 虚线画在首行像素上，其余行保持白色
        for (x in margin until width - margin) {
            // Positions are measured from the left margin, so every rule begins with a full dash
            // at the margin.
            if ((x - margin) % period < dash) pixels[x] = Color.BLACK
        }
        output.write(
            EscPosRasterEncoder.encodeArgbPixels(width, height, pixels).toCommandBytes(),
        )
    }

    /**
     * Resolves a localized string resource, formatting it with the given arguments.
     */
    private fun text(
        @StringRes resId: Int,
        vararg args: Any,
    ): String = PrintLocalizedText.resolve(resId, *args)

    /**
     * The dp sizes above were chosen for a 576-dot line; the actual width is paperChars times
     * DOTS_PER_CHAR.
     */
    private const val BASE_PAPER_WIDTH_DOTS = 576
    private const val DOTS_PER_CHAR = 12
    private const val HORIZONTAL_PADDING_DOTS = 32
}
