package com.selvero.xyxpos.pos.order

import androidx.compose.ui.tooling.preview.Preview

/** Order screen previews in landscape and portrait. */
@Preview(name = "landscape", widthDp = 1920, heightDp = 1080, showBackground = true)
@Preview(name = "portrait", widthDp = 1080, heightDp = 1920, showBackground = true)
annotation class ScreenPreviews
