package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

/** Self-order previews in light and dark ui mode. */
@Preview(name = "light", widthDp = 1080, heightDp = 1920, showBackground = true)
@Preview(name = "dark", widthDp = 1080, heightDp = 1920, showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class UiModePreviews
