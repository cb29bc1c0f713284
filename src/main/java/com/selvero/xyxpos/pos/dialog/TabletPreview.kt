package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.tooling.preview.Preview

/** Tablet-sized POS dialog preview. */
@Preview(name = "tablet", widthDp = 1280, heightDp = 800, showBackground = true)
annotation class TabletPreview
