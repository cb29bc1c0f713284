/*
 * Builds a TSPL command stream for a single label from a title and lines. Width and height fall
 * back to 40×30 mm when unset or not positive. The gap comes from the label size, then from the
 * hardware, then 0. A shared header sets size, gap, optional speed and density, direction, and
 * clears the buffer. The text is either rasterized into one inverted BITMAP or wrapped into
 * TSS24.BF2 TEXT rows. Both paths throw the localized exceeds-paper error when the content is too
 * tall.
 */
package com.selvero.xyxpos.core.print.execute

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.print.PrintLocalizedText
import com.selvero.xyxpos.core.print.model.PrinterHardwareSpec

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import kotlin.experimental.inv

internal class TsplLabelCommandBuilder(
    private val hardware: PrinterHardwareSpec.Label,
) {
    fun build(title: String, lines: List<String>, rasterizeText: Boolean = false): ByteArray {
        val widthMm = hardware.labelSize?.widthMm?.takeIf { it > 0 } ?: DEFAULT_WIDTH_MM
        val heightMm = hardware.labelSize?.heightMm?.takeIf { it > 0 } ?: DEFAULT_HEIGHT_MM
        val gapMm = (hardware.labelSize?.gapMm ?: hardware.gapMm)?.takeIf { it >= 0f } ?: 0f

        if (rasterizeText) {
            val text = (listOf(title) + lines).joinToString("\n")
            // Millimetres become dots at 8 per mm, with a 20-dot margin on each side, so a 40 mm
            // label gives 320 − 40 = 280 dots of width.
            val image = ReceiptTextRasterizer.renderLine(text, (widthMm * 8 - 40).coerceAtLeast(1))
            if (image.height > heightMm * 8 - 40) throw IllegalStateException(PrintLocalizedText.resolve(R.string.print_label_content_exceeds_paper))
            return ByteArrayOutputStream().apply {
                write(commandHeader(widthMm, heightMm, gapMm).toByteArray(Charsets.US_ASCII))
                write("BITMAP 20,20,${image.widthBytes},${image.height},0,".toByteArray(Charsets.US_ASCII))
                // Raster bits are inverted for the TSPL BITMAP command.
                write(ByteArray(image.pixels.size) { image.pixels[it].inv() })
                write("\r\nPRINT 1\r\n".toByteArray(Charsets.US_ASCII))
            }.toByteArray()
        }

        // Each wrap unit is 12 dots, so a 40 mm label allows (320 − 40) / 12 = 23 units per row.
        // Width is counted in printer-charset bytes, so a GBK Chinese character costs two units.
        val charactersPerLine = ((widthMm * 8 - 40) / 12).coerceAtLeast(1)
        val wrapped = (listOf(title) + lines)
            .filter { it.isNotBlank() }
            .flatMap { escapeTspl(it).lines() }
            .flatMap { line ->
                buildList {
                    var current = StringBuilder()
                    var currentBytes = 0
                    line.forEach { char ->
                        val charBytes = char.toString().toByteArray(PRINTER_CHARSET).size
                        // The isNotEmpty check puts a character wider than the limit on its own
                        // row instead of emitting an empty row before it.
                        if (currentBytes + charBytes > charactersPerLine && current.isNotEmpty()) {
                            add(current.toString())
                            current = StringBuilder()
                            currentBytes = 0
                        }
                        current.append(char)
                        currentBytes += charBytes
                    }
                    add(current.toString())
                }
            }
        // Rows are spread over the height minus margins, with a cap of 32 dots. A 30 mm label with
        // 5 rows gives 196 / 4 = 49, capped to 32. With 10 rows it gives 196 / 9 = 21, which is
        // below 24, so it throws. For a single row, lastIndex 0 is coerced to 1.
        val lineSpacing = minOf(32, (heightMm * 8 - 44) / (wrapped.lastIndex).coerceAtLeast(1))
        if (lineSpacing < 24) {
            throw IllegalStateException(PrintLocalizedText.resolve(R.string.print_label_content_exceeds_paper))
        }
        return StringBuilder(commandHeader(widthMm, heightMm, gapMm)).apply {
            wrapped.forEachIndexed { index, line ->
                append("TEXT 20,${20 + index * lineSpacing},\"TSS24.BF2\",0,1,1,\"$line\"").append('\n')
            }
            append("PRINT 1\n")
        }.toString().toByteArray(PRINTER_CHARSET)
    }

    private fun commandHeader(widthMm: Int, heightMm: Int, gapMm: Float): String =
        StringBuilder().apply {
            append("SIZE $widthMm mm,$heightMm mm").append('\n')
            append("GAP $gapMm mm,0 mm").append('\n')
            hardware.speed?.takeIf { it > 0 }?.let { append("SPEED $it").append('\n') }
            hardware.density?.takeIf { it > 0 }?.let { append("DENSITY $it").append('\n') }
            append("DIRECTION 1\nCLS\n")
        }.toString()

    /**
     * Backslashes and double quotes would break the quoted TEXT argument, so they become a space
     * and a single quote.
     */
    private fun escapeTspl(value: String): String = value
        .replace("\\", " ")
        .replace("\"", "'")

    private companion object {
        private const val DEFAULT_WIDTH_MM = 40
        private const val DEFAULT_HEIGHT_MM = 30
        val PRINTER_CHARSET: Charset =
            runCatching { Charset.forName("GBK") }.getOrDefault(Charsets.UTF_8)
    }
}
