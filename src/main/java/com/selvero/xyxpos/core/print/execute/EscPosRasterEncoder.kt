/*
 * Converts ARGB pixels into the packed 1-bit format used by EscPosRasterImage. Each pixel is
 * composited over white, reduced to a weighted gray value and compared with a threshold chosen by
 * its position within a repeating 4x4 table, so mid-tones become a dot pattern.
 */
package com.selvero.xyxpos.core.print.execute

object EscPosRasterEncoder {
    private val orderedThresholds = intArrayOf(8, 136, 40, 168, 200, 72, 232, 104, 56, 184, 24, 152, 248, 120, 216, 88)

    fun encodeArgbPixels(
        width: Int,
        height: Int,
        argbPixels: IntArray,
    ): EscPosRasterImage {
        require(width > 0 && height > 0) { "Logo 像素尺寸无效" }
        require(argbPixels.size == width * height) { "Logo 像素数量不匹配" }
        // Each row is padded to whole bytes; a 385-pixel row uses 49 bytes.
        val widthBytes = (width + 7) / 8
        val pixels = ByteArray(widthBytes * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = argbPixels[y * width + x]
                val alpha = color ushr 24 and 0xFF
                val red = compositeOnWhite(color ushr 16 and 0xFF, alpha)
                val green = compositeOnWhite(color ushr 8 and 0xFF, alpha)
                val blue = compositeOnWhite(color and 0xFF, alpha)
                // Example: opaque pure red gives 255 x 299 / 1000 = 76.
                val luminance = (red * 299 + green * 587 + blue * 114) / 1000
                val threshold = orderedThresholds[(y and 3) * 4 + (x and 3)]
                if (luminance < threshold) {
                    val index = y * widthBytes + x / 8
                    // The most significant bit is the leftmost pixel; a set bit marks a dot to
                    // print.
                    pixels[index] = (pixels[index].toInt() or (0x80 ushr (x and 7))).toByte()
                }
            }
        }
        return EscPosRasterImage(widthBytes, height, pixels)
    }

    // Logo / 支付码在白色热敏纸上必须按白底合成。透明区域如果保留 alpha=0，
    // 位打包会把它落成黑色，出现直角色块；抗锯齿边缘也要按同一底色混合。
    private fun compositeOnWhite(
        channel: Int,
        alpha: Int,
    ): Int = 255 - ((255 - channel) * alpha / 255)
}
