/*
 * Holds packed 1-bit raster rows and emits them as one raster print command. The init checks keep
 * width in bytes and height within two-byte fields, and the data length equal to their product.
 */
package com.selvero.xyxpos.core.print.execute

data class EscPosRasterImage(
    val widthBytes: Int,
    val height: Int,
    val pixels: ByteArray,
) {
    init {
        require(widthBytes in 1..MAX_UNSIGNED_SHORT) { "光栅图片宽度无效" }
        require(height in 1..MAX_UNSIGNED_SHORT) { "光栅图片高度无效" }
        require(pixels.size == widthBytes * height) { "光栅图片数据长度不匹配" }
    }

    fun toCommandBytes(): ByteArray =
        ByteArray(COMMAND_HEADER_SIZE + pixels.size).apply {
            // GS v 0 m xL xH yL yH d1...dk
            this[0] = 0x1D
            this[1] = 0x76
            this[2] = 0x30
            this[3] = 0x00
            // Width and height are written low byte first; 600 rows become 0x58, 0x02.
            this[4] = (widthBytes and 0xFF).toByte()
            this[5] = (widthBytes shr 8 and 0xFF).toByte()
            this[6] = (height and 0xFF).toByte()
            this[7] = (height shr 8 and 0xFF).toByte()
            pixels.copyInto(this, destinationOffset = COMMAND_HEADER_SIZE)
        }

    private companion object {
        const val COMMAND_HEADER_SIZE = 8
        const val MAX_UNSIGNED_SHORT = 0xFFFF
    }
}
