/*
 * Assembles a text-mode receipt as one byte array. The order is: an optional logo raster, an
 * optional frame of equals signs, the title, an optional dashed separator, one text line per
 * entry, an optional payment-code raster, trailing blank lines and an optional cut. Rules are
 * exactly paperChars characters wide.
 */
package com.selvero.xyxpos.core.print.execute

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

internal class EscPosCommandBuilder(private val paperChars: Int) {
    /**
     * Text lines are written exactly as given, so any wrapping or column layout must already be
     * done by the caller.
     */
    fun build(
        title: String,
        lines: List<String>,
        logo: EscPosRasterImage? = null,
        cut: Boolean,
        separatorAfterTitle: Boolean = true,
        frameTitle: Boolean = false,
        paymentCode: EscPosRasterImage? = null,
    ): ByteArray =
        ByteArrayOutputStream().apply {
            write(byteArrayOf())
            write(byteArrayOf())
            if (logo != null) {
                write(logo.toCommandBytes())
                writeText("")
            }
            if (frameTitle) writeText("=".repeat(paperChars))
            write(byteArrayOf())
            write(byteArrayOf())
            writeText(title)
            write(byteArrayOf())
            write(byteArrayOf())
            write(byteArrayOf())
            if (separatorAfterTitle) writeText("-".repeat(paperChars))
            lines.forEach { writeText(it) }
            if (paymentCode != null) {
                write(byteArrayOf())
                write(paymentCode.toCommandBytes())
                writeText("")
                write(byteArrayOf())
            }
            // Because writeText appends its own newline, this call emits three line feeds before
            // the cut.
            writeText("\n\n")
            // GS V 66 0 feeds to the cutter and cuts.
            if (cut) write(byteArrayOf(0x1D, 0x56, 0x42, 0x00))
        }.toByteArray()

    /**
     * Every string is encoded with PRINTER_CHARSET and followed by a newline, so writeText("")
     * emits a single blank line.
     */
    private fun ByteArrayOutputStream.writeText(text: String) {
        write((text + "\n").toByteArray(PRINTER_CHARSET))
    }

    private companion object {
        val PRINTER_CHARSET: Charset =
            runCatching { Charset.forName("") }.getOrElse { Charsets.UTF_8 }
    }
}
