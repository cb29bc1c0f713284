/*
 * Provides a Compose preview of `QrisStandardPoster` using a sample shop name and QR link with
 * loading off, drawn at a fixed size of 338 by about 468 dp.
 */
package com.selvero.xyxpos.core.ui.payment

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

@Preview(showBackground = true, name = "QRIS standard poster")
@Composable
private fun QrisStandardPosterDemo() {
    QrisStandardPoster(
        shopName = "QRIS Merchant Demo",
        qrContent = "https://example.com/qris/payment/demo",
        qrLoading = false,
        modifier = Modifier.size(338.dp, 468.21313f.dp),
    )
}
