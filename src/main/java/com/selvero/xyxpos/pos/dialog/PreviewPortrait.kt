package com.selvero.xyxpos.pos.dialog

import androidx.compose.ui.tooling.preview.Preview

/** Portrait POS dialog preview. */
@Preview(name = "portrait", widthDp = 1080, heightDp = 1920, showBackground = true)
annotation class PreviewPortrait
