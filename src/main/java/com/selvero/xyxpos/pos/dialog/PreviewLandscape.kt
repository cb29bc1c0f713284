package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.tooling.preview.Preview

/** Landscape POS dialog preview. */
@Preview(name = "landscape", widthDp = 1920, heightDp = 1080, showBackground = true)
annotation class PreviewLandscape
