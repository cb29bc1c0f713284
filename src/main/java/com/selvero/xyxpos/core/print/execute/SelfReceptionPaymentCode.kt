/*
 * Renders a 256x256 QR code carrying the order ID, with a four-module quiet zone, as an ESC/POS
 * raster image.
 */
package com.selvero.xyxpos.core.print.execute

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

internal object SelfReceptionPaymentCode {
    fun render(orderId: Long): EscPosRasterImage {
        require(orderId > 0L) { "前台付款二维码缺少有效订单 ID" }
        val matrix = QRCodeWriter().encode(
            "Self-PayByPos-$orderId",
            BarcodeFormat.QR_CODE,
            256,
            256,
            mapOf(EncodeHintType.MARGIN to 4)
        )
        // The fill is row-major: index%256 is x and index/256 is y. Set modules become opaque
        // black and all others opaque white.
        val pixels = IntArray(256 * 256) { index ->
            if (matrix.get(index % 256, index / 256)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return EscPosRasterEncoder.encodeArgbPixels(256, 256, pixels)
    }
}
