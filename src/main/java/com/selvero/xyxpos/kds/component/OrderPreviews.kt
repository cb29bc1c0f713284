package com.selvero.xyxpos.kds.component

import androidx.compose.ui.tooling.preview.Preview

/** Landscape and portrait KDS previews of an order card. */
@Preview(name = "landscape", widthDp = 1920, heightDp = 1080, showBackground = true)
@Preview(name = "portrait", widthDp = 1080, heightDp = 1920, showBackground = true)
annotation class OrderPreviews
