package com.selvero.xyxpos.ordersystem.device

import androidx.compose.ui.tooling.preview.Preview

/** Landscape preview of a device-assignment card. */
@Preview(name = "landscape", widthDp = 1920, heightDp = 1080, showBackground = true)
annotation class LanSendPreview
