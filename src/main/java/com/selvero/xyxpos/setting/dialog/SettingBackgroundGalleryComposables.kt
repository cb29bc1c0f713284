/*
 * Holds a composable lambda that draws the browse label from the setting module's string resources
 * as action button text in a fixed opaque color at 22 scaled-sp.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.setting.R

/**
 * No font weight is passed, so CoreActionButtonText's default weight applies, unlike the cancel
 * text that sets Medium.
 */
internal val settingBackgroundGalleryLambda: @Composable RowScope.() -> Unit = {
    CoreActionButtonText(
        text = stringResource(id = R.string.setting_background_browse),
        color = Color(0xFFB74200),
        fontSize = 22.ssp(),
    )
}
